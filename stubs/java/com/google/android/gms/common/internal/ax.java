// Stand-in for com.google.android.gms.common.internal.ax, an obfuscated Play services internal
// (the client settings handed to an API client builder). Only the type is used.
package com.google.android.gms.common.internal;

public class ax {
}
