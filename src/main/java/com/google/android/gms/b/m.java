/*
 * Subclass of com.google.android.gms.common.api.a_2.b. Its method a builds an abm from the
 * context, looper, client and the two callback objects, and does not pass on the Object argument.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ax;
import com.google.android.gms.internal.abm;

final class m extends com.google.android.gms.common.api.a_2.b {

    m() {
        super();
    }

    @Override
    public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper, ax client, Object obj,
            com.google.android.gms.common.api.e.b callbacks, com.google.android.gms.common.api.e.c listener) {
        return new abm(context, looper, client, callbacks, listener);
    }
}
