/*
 * Stand-in for the Cafe Bazaar in-app billing helper, whose billing service can't be had here.
 * It ANSWERS UNPAID, always:
 * - startSetup succeeds (the stand-in service is there);
 * - queryInventoryAsync returns an inventory without purchases (a purchase is always consumed);
 * - launchPurchaseFlow reports a failure (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: nothing was
 *   paid) and no purchase;
 * - consumeAsync reports a failure (BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED).
 * Before setup has finished, queryInventoryAsync, launchPurchaseFlow and consumeAsync report a
 * failure through their listener, instead of throwing. The key given to the constructor is not
 * checked or used.
 *
 * Each answer comes from the package-private field `store` (an IabHelper.Store), UNPAID unless
 * changed. Main code has no way to change it; a test may, from a class of its own in this package,
 * put a paying Store there (and put UNPAID back afterwards).
 *
 * Listeners are called on the main thread, through a Handler on the main Looper, never from inside
 * the call that started the work. handleActivityResult returns false: no purchase activity is ever
 * started, so there is no result to take.
 */
package com.multiplatform.stage.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** The billing service's answers. */
    public interface Store {
        /** Buys sku with the given developer payload; null when nothing was paid. */
        Purchase buy(String sku, String developerPayload);

        /** Consumes the purchase; false when it is not owned. */
        boolean consume(Purchase purchase);
    }

    /** The only answer main code gets: the service is there, and nothing is ever paid. */
    static final Store UNPAID = new Store() {
        @Override
        public Purchase buy(String sku, String developerPayload) {
            return null;
        }

        @Override
        public boolean consume(Purchase purchase) {
            return false;
        }
    };

    /** Where every answer comes from. Package-private: only tests in this package may change it. */
    static Store store = UNPAID;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result = setupDone
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                        : notSetUp();
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, new Inventory());
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        final Store answer = store;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Purchase purchase = null;
                if (!setupDone) {
                    result = notSetUp();
                } else {
                    purchase = answer.buy(sku, extraData == null ? "" : extraData);
                    result = purchase == null
                            ? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                    "No payment was made for " + sku + ".")
                            : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final Store answer = store;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (!setupDone) {
                    result = notSetUp();
                } else if (purchase != null && answer.consume(purchase)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
                }
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
    }
}
