/*
 * Item listener for the device chooser in SelectDeviceActivity: the chooser is dismissed first,
 * then position 0 or a device with a port finishes the activity, while a device whose port is 0
 * starts a new device search.
 */
package com.qualanor.airbuddy;

import android.view.View;
import android.widget.AdapterView;

import com.qualanor.airbuddy.airplay.DeviceInfo;

/**
 * Called when the user taps an item in the list of available devices. Searches
 * again for a device without a port, otherwise finishes the activity.
 */
class SelectDeviceItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final SelectDeviceActivity activity;

    SelectDeviceItemClickListener(SelectDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Dismissed before any branch, so the chooser closes whichever way the click goes.
        activity.dismissChooserDialog();
        // Position 0 skips the lookup in deviceList and finishes directly.
        if (position > 0) {
            // The adapter position indexes deviceList directly, so the list must match the entries
            // shown.
            DeviceInfo device = (DeviceInfo) SelectDeviceActivity.deviceList.get(position);
            if (device.port == 0) {
                activity.startDeviceSearch();
            } else {
                activity.finishWithoutAnimation();
            }
        } else {
            activity.finishWithoutAnimation();
        }
    }
}
