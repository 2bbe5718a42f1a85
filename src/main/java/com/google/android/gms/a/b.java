/*
 * Wraps a remote IBinder as an a_2, passing it to adu together with the IObjectWrapper descriptor.
 */
package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.adu;

public final class b extends adu implements a_2 {

    b(IBinder ibinder) {
        super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
