package com.cyderel.retrobox.ads;

/**
 * Holds the ad mode enum.
 */
public class AdType {

    /**
     * NOT_NEED shows no ads (also the purchased state), WARNING uses the AppLovin ads and ADMOB the
     * AdMob ones.
     */
    public enum AdMode {
        NOT_NEED, WARNING, ADMOB
    }
}
