/*
 * Stand-in for the Play Licensing Library's LicenseChecker
 * (com.google.android.vending.licensing.LicenseChecker), which asks Google Play's licence server.
 * That server can't be had, so this stand-in always refuses: every checkAccess is answered with
 * dontAllow(Policy.NOT_LICENSED) on the main thread, unless onDestroy came first.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed = false;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        // No server is asked, so neither the policy nor the key is used.
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
    }
}
