// Stand-in for com.android.vending.billing.util.IabHelper of Google's in-app billing sample helper
// (no served artifact). No store is reachable from this build: setup succeeds, the inventory holds
// only purchases a test recorded itself through recordTestPurchase (none otherwise), and a purchase
// flow ends as cancelled without a purchase. Results arrive on the main looper, one operation at a
// time, as the helper's asynchronous calls deliver them.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    // SKUs recorded by a test's own call; nothing else adds to it.
    private static final Set<String> testPurchases = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The context and key are ignored; the sample helper keeps the key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the account own the SKU, as a finished purchase on the store would. */
    public static synchronized void recordTestPurchase(String sku) {
        testPurchases.add(sku);
    }

    /** For tests only: forgets the purchases recorded by recordTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    /**
     * Neither this nor launchPurchaseFlow checks that setup finished, whereas the sample helper
     * throws IllegalStateException when startSetup has not yet succeeded.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync();
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : testPurchases) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        flagStartAsync();
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
            }
        });
    }

    /** No store screen is ever started by this helper, so no activity result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /** Drops the results that have not arrived yet. */
    public void dispose() {
        asyncInProgress = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void flagStartAsync() {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation because another async operation is in progress.");
        }
        asyncInProgress = true;
    }
}
