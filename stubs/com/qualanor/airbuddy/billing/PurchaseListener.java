/*
 * Stand-in for the Google Play in-app billing helper's inventory listener
 * (QueryInventoryFinishedListener).
 */
package com.qualanor.airbuddy.billing;

public interface PurchaseListener {
    void onResult(IabResult result, Inventory inventory);
}
