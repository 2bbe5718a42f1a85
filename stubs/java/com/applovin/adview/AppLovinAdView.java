// Stand-in for com.applovin.adview.AppLovinAdView of the AppLovin SDK (not served; the code also
// named it by its obfuscated name com.applovin.adview.b): a blank banner view at least as high as
// its ad size. No ad is fetched (no network), so it never shows content. a() loads the next ad,
// b() pauses, c() resumes, d() destroys.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.d.f;
import com.applovin.d.r;

public class AppLovinAdView extends View {

    public AppLovinAdView(f adSize, Context context) {
        super(context);
        setMinimumHeight(r.a(context, adSize.b()));
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
