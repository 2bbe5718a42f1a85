// Stand-in for com.applovin.d.r, the obfuscated name of AppLovinSdkUtils in the AppLovin SDK (not
// served): a(Context, int) converts dp to pixels.
package com.applovin.d;

import android.content.Context;
import android.util.TypedValue;

public final class r {

    public static int a(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
