/*
 * Receives the licence answer for AppNotLicensedActivity when the user asks for a new check. Every
 * callback moves its work onto the UI thread through runOnUiThread, because the buttons and the
 * progress dialog may only be touched there.
 */
package com.qualanor.airbuddy;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Answer of the licence check started by the not-licensed screen. Every answer hides the progress
 * dialog; a refusal or an error also gives the buttons back, and a refusal opens the store page.
 * The licensing library may answer on any thread, so the screen is changed on the UI thread.
 */
class LicenseCallbackImpl implements LicenseCheckerCallback {
	final AppNotLicensedActivity activity;

	LicenseCallbackImpl(AppNotLicensedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void allow(int reason) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the progress is hidden. The buttons keep whatever enabled state they had
				// while checking.
				activity.hideProgress();
			}
		});
	}

	@Override
	public void dontAllow(int reason) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The buttons are re-enabled before the store page opens, so they are usable again
				// when the user returns.
				showButtons();
				activity.openMarket();
			}
		});
	}

	@Override
	public void applicationError(int errorCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showButtons();
			}
		});
	}

	/**
	 * Hides the progress and re-enables both buttons. Both callers reach it from inside
	 * runOnUiThread, which this method relies on.
	 */
	void showButtons() {
		activity.hideProgress();
		activity.buyButton.setEnabled(true);
		activity.verifyButton.setEnabled(true);
	}
}
