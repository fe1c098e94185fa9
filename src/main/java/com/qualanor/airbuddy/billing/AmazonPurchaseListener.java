/*
 * Callback with one method, through which AmazonIabHelper reports the end of a purchase.
 */
package com.qualanor.airbuddy.billing;

/**
 * Told by AmazonIabHelper when a purchase ends; purchase is null unless it succeeded or the item was
 * already owned.
 */
public interface AmazonPurchaseListener {
    void onAmazonPurchaseFinished(IabResult result, Purchase purchase);
}
