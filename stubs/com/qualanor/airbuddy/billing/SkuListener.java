/*
 * Stand-in for the Google Play in-app billing helper's setup listener (OnIabSetupFinishedListener).
 */
package com.qualanor.airbuddy.billing;

public interface SkuListener {
    void onResult(IabResult result);
}
