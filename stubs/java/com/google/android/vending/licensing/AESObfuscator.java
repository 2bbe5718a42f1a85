// Stand-in for com.google.android.vending.licensing.AESObfuscator of the Google Play Licensing
// library (not served). The stand-in policy stores no answer, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
