/*
 * Item listener for the device dropdown: entries after the first are looked up in
 * RemoteControlActivity.deviceList, a device whose port is 0 reopens the device selector, and the
 * device dialog is dismissed on every click.
 */
package com.qualanor.airbuddy;

import android.view.View;
import android.widget.AdapterView;

import com.qualanor.airbuddy.airplay.DeviceInfo;

/**
 * Called when the user chooses a device from the dropdown list.
 */
class RemoteControlItemClickListener implements AdapterView.OnItemClickListener {
	final RemoteControlActivity activity;

	RemoteControlItemClickListener(RemoteControlActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Position 0 is skipped, so the first list entry never triggers a lookup.
		if (position > 0) {
			// The adapter position indexes deviceList directly, so the list must stay in step with
			// the entries shown.
			DeviceInfo device = (DeviceInfo) RemoteControlActivity.deviceList.get(position);
			// a device without a port: show the device selector again
			if (device.port == 0) {
				activity.showDeviceSelector();
			}
		}
		activity.dismissDeviceDialog();
	}
}
