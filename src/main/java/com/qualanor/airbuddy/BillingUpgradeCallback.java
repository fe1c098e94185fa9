/*
 * Turns an upgrade result into the status line of BuyUpgradeFullVersionActivity. It writes
 * straight into that activity's licenseStatusView field, so it must be called after that view is
 * set up.
 */
package com.qualanor.airbuddy;

import com.qualanor.airbuddy.upgrade.UpgradeCallback;

/**
 * Shows the outcome of the upgrade in license_status: done or not done, with the result code when
 * the check or purchase failed (-1000 setup, -1001 inventory, -1003 purchase, -1004 SKU, -1005
 * payload).
 */
class BillingUpgradeCallback implements UpgradeCallback {
	final BuyUpgradeFullVersionActivity activity;

	BillingUpgradeCallback(BuyUpgradeFullVersionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUpgradeResult(int result, boolean licensed) {
		String text = activity.getString(licensed ? R.string.summary_upgrade_full_version_status_upgrade_done
				: R.string.summary_upgrade_full_version_status_upgrade_not_done);
		// Only negative codes are appended. For example, result -1003 with licensed false shows
		// the not-done text followed by " (-1003)". A result of 0 or above shows the plain text.
		if (result < 0) {
			text += " (" + result + ")";
		}
		activity.licenseStatusView.setText(text);
	}
}
