/*
 * Dialog button listener that calls RemoteControlActivity.showDeviceSelector when clicked,
 * behaving the same as RemoteControlRefreshListener.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the user chooses to search for a device. Shows the device
 * selector again.
 */
class RemoteControlReloadListener implements DialogInterface.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlReloadListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// load the device selector again
		activity.showDeviceSelector();
	}
}
