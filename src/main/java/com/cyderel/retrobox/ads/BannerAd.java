package com.cyderel.retrobox.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * AdMob banner of the given size. The caller adds getView() to its layout and then calls load().
 */
public class BannerAd {

    private final AdView adView;
    private final String tag;

    public BannerAd(Activity activity, String adUnitId, AdSize adSize, String tag) {
        this.tag = tag;
        adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
    }

    public View getView() {
        return adView;
    }

    public void load() {
        Log.d(tag, "banner load");
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void resume() {
        adView.resume();
    }

    public void pause() {
        adView.pause();
    }

    public void destroy() {
        adView.destroy();
    }
}
