// Stand-in for com.google.android.vending.licensing.LicenseChecker of the Google Play Licensing
// library (not served). No licence server is reachable from this build: the check is answered as
// the server answers an account that does not own the app, dontAllow(Policy.NOT_LICENSED), posted
// to the main looper like a server reply. No key, policy, setting or date makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Ignores its arguments; the library decodes the key here and throws IllegalArgumentException
     * for an invalid one.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops answers that have not arrived yet, as unbinding from the licensing service does. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
