// Stand-in for com.android.vending.billing.util.IabResult of Google's in-app billing sample helper:
// the outcome of a billing operation as a response code (0 = OK).
package com.android.vending.billing.util;

public class IabResult {

    private final int response;

    /**
     * Takes no message, unlike the sample's IabResult(int, String).
     */
    IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
