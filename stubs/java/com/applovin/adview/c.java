// Stand-in for com.applovin.adview.c, the obfuscated name of AppLovinInterstitialAd in the AppLovin
// SDK (not served). No ad is fetched (no network), so none is ever ready and show has nothing to
// show.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

public final class c {

    /** Whether an interstitial is ready to display. */
    public static boolean b(Context context) {
        return false;
    }

    /** Shows the ready interstitial over the activity; with none ready, nothing is shown. */
    public static void a(Activity activity) {
    }
}
