/*
 * Device toggle listener: with no current device it opens the device selector, otherwise the
 * dialog for the selected device.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Called when the user taps the device toggle. Shows the device selector if no
 * device is selected yet, otherwise the options for the current device.
 */
class RemoteControlToggleListener implements View.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlToggleListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.currentDevice == null) {
			activity.showDeviceSelector();

		} else {
			activity.showDeviceDialog();

		}

	}
}
