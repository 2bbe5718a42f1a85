// Stand-in for com.google.android.gms.internal.adv, an obfuscated Play services internal: the base
// of a binder "Stub", a Binder that is its own IInterface (subclasses attach their descriptor).
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class adv extends Binder implements IInterface {

    public adv() {
        super();
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
