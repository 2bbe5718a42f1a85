// Stand-in for com.google.android.vending.licensing.Obfuscator of the Google Play Licensing library
// (not served): the type ServerManagedPolicy takes.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
