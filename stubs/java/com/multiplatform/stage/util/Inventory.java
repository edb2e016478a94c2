/*
 * Stand-in for the Cafe Bazaar in-app billing helper (see IabHelper): the purchases the user owns
 * and has not consumed, by SKU. The stand-in keeps none, since every purchase is consumed.
 */
package com.multiplatform.stage.util;

public class Inventory {

    Inventory() {
    }

    /** The purchase of sku, or null when the user does not own it. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
