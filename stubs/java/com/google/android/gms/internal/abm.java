// Stand-in for com.google.android.gms.internal.abm, an obfuscated Play services internal: an API
// client built from the context, looper, client settings and both connection callbacks.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.ax;

public class abm implements a_2.f {

    public abm(Context context, Looper looper, ax clientSettings, e.b connectionCallbacks,
            e.c connectionFailedListener) {
    }
}
