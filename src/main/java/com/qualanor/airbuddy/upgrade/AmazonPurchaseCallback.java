/*
 * Turns the outcome of the Amazon purchase flow started by UpgradeManager.launchAmazonPurchase
 * into a result code for the UpgradeCallback. Two outcomes mark the app licensed and persist it
 * through saveLicense: a success for the full-version SKU, or a failure with response 7. Other
 * failures and SKU mismatches leave the stored license untouched. The codes sent are 1 for a new
 * purchase, -1003 for any failure and -1004 for a mismatched SKU.
 */
package com.qualanor.airbuddy.upgrade;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.billing.AmazonPurchaseListener;
import com.qualanor.airbuddy.billing.IabResult;
import com.qualanor.airbuddy.billing.Purchase;
import com.qualanor.airbuddy.log.DebugLog;

/*
 * Amazon Purchase callback object
 */
final class AmazonPurchaseCallback implements AmazonPurchaseListener {
  @Override
  public void onAmazonPurchaseFinished(IabResult result, Purchase purchase) {
    if (result.isFailure()) {
      // Oh noes, there was a problem.
      DebugLog.logFiltered("AppUpgrade", "Error purchasing: " + result);

      // Response 7 is handled the same way as the Google Play already-owned case, so the user
      // becomes licensed even though the call failed. purchase may be null here, and then no order
      // id is stored.
      if (result.getResponse() == 7) {
        UpgradeManager.licensed = true;

        UpgradeManager.saveLicense(UpgradeManager.appContext,
                                   UpgradeManager.licensed,
                                   "Amazon",
                                   purchase != null ? purchase.getOrderId() : null);
        DebugLog.logFiltered("AppUpgrade", "Demo Mode: " + ((AirBuddyApp.isDemoMode()) ? "true" : "false"));
      }
      // The licensed argument is the shared flag, so -1003 can arrive with true after response 7,
      // or with whatever value an earlier inventory check left.
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1003,
                                                                                                 UpgradeManager.licensed);

      return;
    } else {
      // Compare the purchased product with the upgrade SKU code.
      if (purchase.getSku().equals("com.qualanor.airbuddy.upgrade.app.full.version")) {
        DebugLog.logFiltered("AppUpgrade", "Purchase is com.qualanor.airbuddy.upgrade.app.full.version");
        // bought the premium upgrade
        UpgradeManager.licensed = true;
        // Saving also schedules the 14-day expiry that governs when checkUpgrade asks the store
        // again.
        UpgradeManager.saveLicense(UpgradeManager.appContext,
                                   UpgradeManager.licensed,
                                   "Amazon",
                                   purchase.getOrderId());
        DebugLog.logFiltered("AppUpgrade", "Demo Mode: " + ((AirBuddyApp.isDemoMode()) ? "true" : "false"));
        if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(1,
                                                                                                   true);
      } else {
        // SKU mismatch
        DebugLog.logFiltered("AppUpgrade", "Purchase Successful, but SKU mismatch!! " + purchase.getSku());
        // A successful purchase of any other SKU is reported as -1004 and changes neither the
        // shared flag nor the stored license.
        if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1004,
                                                                                                   false);
      }
    }
  }

};
