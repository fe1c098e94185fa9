/*
 * Turns the result of the Google Play purchase flow into an UpgradeCallback result code. Failures
 * are handled first, and only response 7 still grants a license. A successful purchase must then
 * carry a payload matching a device Google account, and finally the SKU must be the full-version
 * product. The codes are 1 for a new purchase, -1003 for a failure, -1004 for a wrong SKU and
 * -1005 for a failed payload check.
 */
package com.qualanor.airbuddy.upgrade;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.billing.IabResult;
import com.qualanor.airbuddy.billing.Purchase;
import com.qualanor.airbuddy.billing.PurchaseFinishedListener;
import com.qualanor.airbuddy.log.DebugLog;

/*
 * Google Play purchase callback object
 */
final class GooglePlayPurchaseCallback implements PurchaseFinishedListener {
  @Override
  public void onPurchaseFinished(IabResult result, Purchase purchase) {
    if (result.isFailure()) {
      // Oh noes, there was a problem.
      DebugLog.logFiltered("AppUpgrade", "Error purchasing: " + result);

      // special case handling for Item Already Owned error:
      if (result.getResponse() == 7) {
        // The license is granted here without calling isPurchaseValid; purchase may be null, in
        // which case no order id is stored.
        UpgradeManager.licensed = true;

        UpgradeManager.saveLicense(UpgradeManager.appContext,
                                   UpgradeManager.licensed,
                                   "GooglePlay",
                                   purchase != null ? purchase.getOrderId() : null);
        DebugLog.logFiltered("AppUpgrade", "Demo Mode: " + ((AirBuddyApp.isDemoMode()) ? "true" : "false"));

      }
      // -1003 is sent for every failure, with licensed true after response 7 or if the shared flag
      // was already true.
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1003,
                                                                                                 UpgradeManager.licensed);

      return;
    }

    // The payload was built by getAccountSignature at launch. A purchase whose payload holds none
    // of this device's account hashes is rejected before its SKU is examined, and the license
    // stays unchanged.
    if (!UpgradeManager.isPurchaseValid(purchase)) {
      DebugLog.logFiltered("AppUpgrade", "Error purchasing. Authenticity verification failed.");
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1005,
                                                                                                 false);
    } else {
      // Compare the purchased product with the upgrade SKU code.
      if (purchase.getSku().equals("upgrade.app.full.version")) {
        DebugLog.logFiltered("AppUpgrade", "Purchase is upgrade.app.full.version");
        // bought the premium upgrade
        UpgradeManager.licensed = true;
        // Persisting also schedules a 14-day expiry, after which checkUpgrade queries the store
        // again.
        UpgradeManager.saveLicense(UpgradeManager.appContext,
                                   UpgradeManager.licensed,
                                   "GooglePlay",
                                   purchase.getOrderId());
        DebugLog.logFiltered("AppUpgrade", "Demo Mode: " + ((AirBuddyApp.isDemoMode()) ? "true" : "false"));

        if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(1,
                                                                                                   true);
      } else {
        // SKU mismatch
        DebugLog.logFiltered("AppUpgrade", "Purchase Successful, but SKU mismatch!! " + purchase.getSku());
        // A wrong SKU leaves both the shared flag and the stored license unchanged.
        if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1004,
                                                                                                   false);
      }
    }
  }
}
