// Stand-in for com.google.android.gms.internal.adu, an obfuscated Play services internal: the base
// of a binder "Proxy", holding the remote binder and the interface descriptor calls go under.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class adu implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected adu(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
