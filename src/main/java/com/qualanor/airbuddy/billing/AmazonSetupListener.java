/*
 * Callback with one method, which AmazonIabHelper calls when setup has finished, whether or not it
 * succeeded.
 */
package com.qualanor.airbuddy.billing;

/**
 * Told by AmazonIabHelper when its setup ends: the result, whether the SDK runs in its sandbox, and
 * the current user (null on failure).
 */
public interface AmazonSetupListener {
    void onAmazonSetupFinished(IabResult result, boolean isSandBoxMode, String currentUser);
}
