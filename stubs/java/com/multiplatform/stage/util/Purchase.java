/*
 * Stand-in for the Cafe Bazaar in-app billing helper (see IabHelper): one purchase, with its SKU,
 * the developer payload handed to launchPurchaseFlow and the store's purchase token. Making one
 * pays for nothing: only the helper's Store decides what was bought.
 */
package com.multiplatform.stage.util;

public class Purchase {

    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String sku, String developerPayload, String token) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
