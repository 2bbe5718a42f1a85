// Stand-in for com.google.android.vending.licensing.Policy of the Google Play Licensing library
// (not served), with the one member the project uses.
package com.google.android.vending.licensing;

public interface Policy {

    /** The server's answer for an account that does not own the app. */
    int NOT_LICENSED = 0x0231;
}
