package com.cyderel.retrobox.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * AdMob interstitial; loading starts on construction, and show() displays it once it has loaded.
 */
public class InterstitialAd {

    private final com.google.android.gms.ads.InterstitialAd interstitial;
    private final String tag;

    public InterstitialAd(Activity activity, String adUnitId, String tag) {
        this.tag = tag;
        interstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns whether the interstitial was shown.
     */
    public boolean show() {
        if (!interstitial.isLoaded()) {
            Log.d(tag, "interstitial not loaded yet");
            return false;
        }
        interstitial.show();
        return true;
    }
}
