/*
 * Handles the Amazon store's inventory result, the step after AmazonSetupCallback in the Amazon
 * upgrade flow. It records whether the full-version SKU is owned in UpgradeManager's shared static
 * fields and secure preferences, then clears the in-progress flag. Finally it either reports
 * success to the registered UpgradeCallback or, if a callback is waiting and no license was found,
 * starts the purchase flow.
 */
package com.qualanor.airbuddy.upgrade;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.billing.IabResult;
import com.qualanor.airbuddy.billing.Inventory;
import com.qualanor.airbuddy.billing.InventoryListener;
import com.qualanor.airbuddy.billing.Purchase;
import com.qualanor.airbuddy.log.DebugLog;

final class AmazonInventoryCallback implements InventoryListener {
  @Override
  public void onAmazonInventoryFinished(IabResult result, Inventory inventory) {
    // We have the inventory query now in result.
    if (result.isFailure()) {
      DebugLog.logFiltered("AppUpgrade", "Failed to query inventory: " + result);
      UpgradeManager.setIabInProgress(false);
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1001,
                                                                                                 false);
      return;

    }
    // Check if we found a Purchase for the Full App upgrade
    Purchase upgradePurchase = inventory.getPurchase("com.qualanor.airbuddy.upgrade.app.full.version");
    if (upgradePurchase == null) DebugLog.logFiltered("AppUpgrade",
                                                      "Failed to find Purchased SKU com.qualanor.airbuddy.upgrade.app.full.version");

    // Ownership alone decides the license here; unlike the Google Play path, no developer payload
    // check is made.
    UpgradeManager.licensed = upgradePurchase != null;

    DebugLog.logFiltered("AppUpgrade", "User is " + (UpgradeManager.licensed ? "Licensed" : "NOT Licensed"));

    // saveLicense does nothing in sandbox mode, so test results never reach the stored license.
    UpgradeManager.saveLicense(UpgradeManager.appContext,
                               UpgradeManager.licensed,
                               "Amazon",
                               upgradePurchase != null ? upgradePurchase.getOrderId() : null);
    DebugLog.logFiltered("AppUpgrade", "Demo Mode: " + ((AirBuddyApp.isDemoMode()) ? "true" : "false"));

    UpgradeManager.setIabInProgress(false);

    // This runs after saving, so in sandbox mode it clears only the in-memory flag, and the branch
    // below goes on to launch a purchase whenever a callback is set.
    if (UpgradeManager.sandboxMode) UpgradeManager.licensed = false;

    // A purchase is launched only when a caller registered a callback; a background check from
    // checkUpgrade passes null and ends here without any purchase screen.
    if (UpgradeManager.licensed) {
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(0,
                                                                                                 UpgradeManager.licensed);
    } else if (UpgradeManager.upgradeCallback != null) UpgradeManager.launchAmazonPurchase();
  }
};
