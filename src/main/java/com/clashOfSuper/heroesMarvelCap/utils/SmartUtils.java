/*
 * Keeps one interstitial for the current game screen in static fields that every screen shares.
 * init must run when a screen starts: it reads the ad mode from AppSettings and prepares the
 * matching ad. showAds and showAdsBoolean later use whatever init left. Before any init the mode
 * is NOT_NEED and nothing is shown.
 */
package com.clashOfSuper.heroesMarvelCap.utils;

import android.app.Activity;
import android.content.Context;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.AppSettings;
import com.cyderel.retrobox.ads.AdType;
import com.cyderel.retrobox.ads.InterstitialAd;

/**
 * Interstitial shown from the game screens. init prepares one for the screen that starts (AppLovin
 * in WARNING mode, AdMob otherwise, none when ads are not needed); showAds and showAdsBoolean
 * show it when it is ready.
 */
public class SmartUtils {

    private static AdType.AdMode adMode = AdType.AdMode.NOT_NEED;
    private static InterstitialAd interstitialAd;

    public static void init(Context context) {
        adMode = new AppSettings(context).getAdMode();
        // Cleared first, so an ad prepared for an earlier screen is never shown from this one.
        // Outside WARNING mode, a non-Activity context leaves it null.
        interstitialAd = null;
        if (adMode == AdType.AdMode.WARNING) {
            // Asking for readiness also starts loading the AppLovin interstitial.
            com.applovin.adview.c.b(context);
        } else if (adMode != AdType.AdMode.NOT_NEED && context instanceof Activity) {
            interstitialAd = new InterstitialAd((Activity) context, context.getString(R.string.admob_interstitial_id), "SmartUtils");
        }
    }

    public static void showAds(Context context) {
        // The result is dropped; callers that must know whether an ad appeared use showAdsBoolean.
        showAdsBoolean(context);
    }

    /**
     * Returns whether an interstitial was shown.
     */
    public static boolean showAdsBoolean(Context context) {
        if (adMode == AdType.AdMode.WARNING) {
            if (context instanceof Activity && com.applovin.adview.c.b(context)) {
                com.applovin.adview.c.a((Activity) context);
                return true;
            }
            return false;
        }
        // Outside WARNING mode the answer is false when init prepared nothing, and otherwise
        // whatever show returns.
        return interstitialAd != null && interstitialAd.show();
    }
}
