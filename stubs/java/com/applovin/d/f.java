// Stand-in for com.applovin.d.f, the obfuscated name of AppLovinAdSize in the AppLovin SDK (not
// served): a is the standard banner, b() its height in dp.
package com.applovin.d;

public final class f {

    public static final f a = new f(50);

    private final int height;

    private f(int height) {
        this.height = height;
    }

    public int b() {
        return height;
    }
}
