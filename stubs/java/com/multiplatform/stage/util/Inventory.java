/*
 * Stand-in for the Cafe Bazaar in-app billing helper (see IabHelper): the purchases the user owns
 * and has not consumed, by SKU.
 */
package com.multiplatform.stage.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The purchase of sku, or null when the user does not own it. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
