/*
 * Runnable that AirPlayDiscovery posts to its Handler. It hands the device to deviceListener,
 * which is read at run time and skipped when null.
 */
package com.qualanor.airbuddy.airplay;

/**
 * Class to handle device found callbacks
 */
class DeviceAddedNotifier implements Runnable {

	final AirPlayDiscovery discovery;
	final DeviceInfo device;

	DeviceAddedNotifier(AirPlayDiscovery discovery, DeviceInfo device) {
		this.discovery = discovery;
		this.device = device;
	}

	@Override
	public void run() {
		
		if (discovery.deviceListener != null) {
			discovery.deviceListener.onDeviceFound(device);
		}
	}
}
