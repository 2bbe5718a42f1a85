// Stand-in for com.google.android.gms.common.api.e, an obfuscated Play services internal
// (GoogleApiClient): b is its connection callbacks, c its connection-failed listener. Only the
// types are used.
package com.google.android.gms.common.api;

public abstract class e {

    public interface b {
    }

    public interface c {
    }
}
