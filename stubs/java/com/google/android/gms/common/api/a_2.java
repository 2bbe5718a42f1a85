// Stand-in for com.google.android.gms.common.api.a_2, an obfuscated Play services internal (Api):
// b is the client builder, f the client it builds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ax;

public final class a_2 {

    public static abstract class b {

        public abstract f a(Context context, Looper looper, ax clientSettings, Object options,
                e.b connectionCallbacks, e.c connectionFailedListener);
    }

    public interface f {
    }
}
