// Stand-in for com.google.android.vending.licensing.ServerManagedPolicy of the Google Play Licensing
// library (not served). It caches no answer, so every check is answered by the (refusing) server.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
