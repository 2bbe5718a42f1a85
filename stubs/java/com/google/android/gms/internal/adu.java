// Stand-in for com.google.android.gms.internal.adu, an obfuscated Play services internal: the base
// of a binder "Proxy", holding the remote binder (no call reads the interface descriptor).
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class adu implements IInterface {

    private final IBinder remote;

    protected adu(IBinder remote, String descriptor) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
