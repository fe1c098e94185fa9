/*
 * Callbacks through which discovery reports devices that appear or disappear, and a restart of the
 * scan.
 */
package com.qualanor.airbuddy.devices;

import com.qualanor.airbuddy.airplay.DeviceInfo;

public interface DeviceListener
{
	public void onDeviceFound(DeviceInfo device);

	public void onDeviceLost(DeviceInfo device);

	public void reset();
}
