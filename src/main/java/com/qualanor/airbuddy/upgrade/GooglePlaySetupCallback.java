/*
 * First step of the Google Play upgrade flow: after IabHelper setup completes, it either reports
 * -1000 and clears the in-progress flag, or starts the asynchronous inventory query whose result
 * goes to GooglePlayInventoryCallback.
 */
package com.qualanor.airbuddy.upgrade;

import com.qualanor.airbuddy.billing.IabResult;
import com.qualanor.airbuddy.billing.SkuListener;
import com.qualanor.airbuddy.log.DebugLog;

/*
 * Google Setup listener
 */
final class GooglePlaySetupCallback implements SkuListener {
  @Override
  public void onResult(IabResult result) {
    if (!result.isSuccess()) {
      DebugLog.logFiltered("AppUpgrade", "Problem setting up in-app billing: " + result);
      UpgradeManager.setIabInProgress(false);
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1000,
                                                                                                 false);
      return;
    } else {

      DebugLog.logFiltered("AppUpgrade", "Setup successful. Querying inventory.");

      try {
        // If a query is already running, the exception is only logged; the in-progress flag stays
        // set, so completion depends on that earlier query.
        UpgradeManager.iabHelper.queryInventoryAsync(UpgradeManager.inventoryListener);
      } catch (IllegalStateException e) {
        DebugLog.logFiltered("AppUpgrade", "Query Inventory already in progress..." + e.getMessage());
      }
    }
  }
};
