/*
 * Stand-in for the Google Play in-app billing helper's purchase listener
 * (OnIabPurchaseFinishedListener); purchase is null when the purchase failed.
 */
package com.qualanor.airbuddy.billing;

public interface PurchaseFinishedListener {
    void onPurchaseFinished(IabResult result, Purchase purchase);
}
