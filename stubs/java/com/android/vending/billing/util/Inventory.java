// Stand-in for com.android.vending.billing.util.Inventory of Google's in-app billing sample helper:
// the purchases the account owns, by SKU.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Returns the purchase of the given SKU, or null when the account does not own it. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
