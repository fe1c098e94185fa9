/*
 * Receives the licence answer for LicenseCheckActivity. Each answer is switched onto the UI thread
 * before the screen changes. Allowed starts MainActivity and closes the entry screen. Refused
 * shows the not-licensed dialog. An error shows the licence-error dialog. The reason and error
 * codes are never read, so every refusal and every error looks the same to the user.
 */
package com.qualanor.airbuddy;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Answer of the licence check started by the entry screen: allowed goes on to MainActivity,
 * refused shows the not-licensed dialog, an error the licence-error dialog. The licensing library
 * may answer on any thread, so the screen is changed on the UI thread.
 */
class LicenseCallback implements LicenseCheckerCallback {
	final LicenseCheckActivity activity;

	LicenseCallback(LicenseCheckActivity activity) {
		this.activity = activity;
	}

	@Override
	public void allow(int reason) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity is passed as the context for the start. It is finished only
				// afterwards, so the entry screen leaves once the next screen is launched.
				activity.startMainActivity(activity);
				activity.finish();
			}
		});
	}

	@Override
	public void dontAllow(int reason) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The entry screen stays open here; only the dialog's own buttons close it or open
				// the store.
				activity.showNotLicensedDialog();
			}
		});
	}

	@Override
	public void applicationError(int errorCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showLicenseErrorDialog();
			}
		});
	}
}
