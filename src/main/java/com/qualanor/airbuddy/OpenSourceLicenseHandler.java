/*
 * Receives the result of TextLoadTask on the handler's thread: status 0 carries the license text
 * in obj and shows it, while any other status (not found, read error, empty) shows the unavailable
 * state.
 */
package com.qualanor.airbuddy;

import android.os.Handler;
import android.os.Message;

/**
 * Handles incoming messages from the text load task. Reports success or failure
 * to the user as appropriate.
 */
class OpenSourceLicenseHandler extends Handler {
	final OpenSourceLicenseActivity activity;

	OpenSourceLicenseHandler(OpenSourceLicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		if (message.what == 0) {
			// obj is only filled for status 0, so the cast to String is done only in this branch.
			String licenseText = (String) message.obj;
			activity.showLicense(licenseText);
		} else {
			activity.showUnavailable();
		}
	}
}
