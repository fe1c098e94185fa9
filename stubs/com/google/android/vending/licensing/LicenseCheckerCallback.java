/*
 * Stand-in for the Play Licensing Library's LicenseCheckerCallback
 * (com.google.android.vending.licensing.LicenseCheckerCallback): the answer of a licence check.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
