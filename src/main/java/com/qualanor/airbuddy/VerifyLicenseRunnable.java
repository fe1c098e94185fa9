/*
 * Runnable wrapper that calls AppNotLicensedActivity.verifyLicense when run.
 */
package com.qualanor.airbuddy;

/**
 * Runs the licence verification on the UI thread.
 */
class VerifyLicenseRunnable implements Runnable {
	final AppNotLicensedActivity activity;

	VerifyLicenseRunnable(AppNotLicensedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.verifyLicense();
	}
}
