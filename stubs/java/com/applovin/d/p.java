// Stand-in for com.applovin.d.p, the obfuscated name of AppLovinSdk in the AppLovin SDK (not
// served). Nothing here reaches the network, so initialising the SDK (b) has no work to do.
package com.applovin.d;

import android.content.Context;

public final class p {

    public static void b(Context context) {
    }
}
