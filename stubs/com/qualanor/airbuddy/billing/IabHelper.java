/*
 * Stand-in for the Google Play in-app billing helper (IabHelper of the IAB v3 helper family), which
 * binds Google Play's billing service. No store can be had, so this stand-in answers unpaid, each
 * answer posted to the main thread as the service's would be: setup succeeds, the inventory holds
 * nothing, and a purchase is refused (billing unavailable). Only a test's own call to
 * setOwnedPurchase puts a purchase into the inventory.
 */
package com.qualanor.airbuddy.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    /** Google Play's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    static final int BILLING_UNAVAILABLE = 3;

    private static Purchase ownedPurchase = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
        // Nothing is bought here, so there is no signature to check with the key.
    }

    /**
     * Test hook: the purchase that later inventory queries report, or null for none.
     */
    public static synchronized void setOwnedPurchase(Purchase purchase) {
        ownedPurchase = purchase;
    }

    /**
     * Setup succeeds however often it is called, while the helper it imitates throws
     * IllegalStateException when it is already set up.
     */
    public void startSetup(final SkuListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(new IabResult(0, "Setup successful."));
            }
        });
    }

    /**
     * This runs before setup and alongside other requests without complaint, while the helper it
     * imitates throws IllegalStateException in both cases.
     */
    public void queryInventoryAsync(final PurchaseListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            if (ownedPurchase != null) {
                inventory.addPurchase(ownedPurchase);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String developerPayload) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /**
     * No purchase screen is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Answers not yet delivered are dropped, as after unbinding from the service.
     */
    public void dispose() {
        // Later calls still return normally here, while the helper it imitates throws
        // IllegalStateException once disposed.
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }
}
