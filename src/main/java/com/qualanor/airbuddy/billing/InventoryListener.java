/*
 * Single-method callback carrying a query's result and the inventory.
 */
package com.qualanor.airbuddy.billing;

/**
 * Told by AmazonIabHelper when an inventory query ends.
 */
public interface InventoryListener {
    void onAmazonInventoryFinished(IabResult result, Inventory inventory);
}
