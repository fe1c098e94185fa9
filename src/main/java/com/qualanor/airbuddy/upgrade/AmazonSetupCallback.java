/*
 * First step of the Amazon upgrade flow: once AmazonIabHelper setup finishes, it records whether
 * the store runs in sandbox mode and chains into an asynchronous inventory query handled by
 * AmazonInventoryCallback. A failed setup clears the in-progress flag and reports -1000.
 */
package com.qualanor.airbuddy.upgrade;

import com.qualanor.airbuddy.billing.AmazonSetupListener;
import com.qualanor.airbuddy.billing.IabResult;
import com.qualanor.airbuddy.log.DebugLog;

final class AmazonSetupCallback implements AmazonSetupListener {
  @Override
  public void onAmazonSetupFinished(IabResult result, boolean isSandBoxMode, String currentUser) {
    if (!result.isSuccess()) {
      DebugLog.logFiltered("AppUpgrade", "Problem setting up in-app billing: " + result);
      UpgradeManager.setIabInProgress(false);
      if (UpgradeManager.upgradeCallback != null) UpgradeManager.upgradeCallback.onUpgradeResult(-1000,
                                                                                                 false);
      return;
    } else {
      // Initialize current sandbox mode
      UpgradeManager.sandboxMode = isSandBoxMode;
      DebugLog.logFiltered("AppUpgrade", "isSandBoxMode: " + isSandBoxMode);
      DebugLog.logFiltered("AppUpgrade", "Current User: " + currentUser);

      if (UpgradeManager.sandboxMode) {
        DebugLog.logFiltered("AppUpgrade", "Sandbox: " + UpgradeManager.sandboxMode);
      }
      DebugLog.logFiltered("AppUpgrade", "Setup successful. Querying inventory.");

      try {
        // sandboxMode must already be set here, because the inventory callback and saveLicense
        // read it to skip persisting and to force an unlicensed result.
        UpgradeManager.amazonHelper.queryInventoryAsync(UpgradeManager.amazonInventoryListener);
      } catch (IllegalStateException e) {
        // The exception is only logged, so the in-progress flag stays set and this call sends no
        // result; finishing the flow depends on the query already running.
        DebugLog.logFiltered("AppUpgrade", "Query Inventory already in progress...");
      }
    }
  }

};
