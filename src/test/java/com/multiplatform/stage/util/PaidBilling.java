package com.multiplatform.stage.util;

/** Tests only: makes the billing stand-in answer paid, each purchase carrying the given store token. */
public class PaidBilling {
    public static void set(final String token) {
        IabHelper.store = new IabHelper.Store() {
            public Purchase buy(String sku, String payload) { return new Purchase(sku, payload, token); }
            public boolean consume(Purchase purchase) { return true; }
        };
    }

    public static void reset() {
        IabHelper.store = IabHelper.UNPAID;
    }
}
