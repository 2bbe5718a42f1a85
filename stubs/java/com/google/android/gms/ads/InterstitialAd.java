// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (not served). No ad
// is fetched (no network), so a load never completes and there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Without a network the request never returns an ad, so the ad does not become loaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing while no ad is loaded, as the SDK does. */
    public void show() {
    }
}
