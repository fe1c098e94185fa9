/*
 * Dialog button listener that reopens the device selector of RemoteControlActivity, giving the
 * user another chance to pick a device.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Called when the user chooses to retry. Shows the device selector again.
 */
class RemoteControlRefreshListener implements DialogInterface.OnClickListener {
	final RemoteControlActivity activity;

	RemoteControlRefreshListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showDeviceSelector();
	}
}
