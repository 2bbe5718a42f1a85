// Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (not served). Nothing here
// reaches the network, so initialising has no work to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
