// Stand-in for com.android.vending.billing.util.Purchase of Google's in-app billing sample helper:
// one owned item, named by its SKU.
package com.android.vending.billing.util;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
