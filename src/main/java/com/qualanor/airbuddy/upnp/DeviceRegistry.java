/*
 * Holds no devices: every method is a no-op, the count is always zero and both lookup and
 * constructor ignore their arguments.
 */
package com.qualanor.airbuddy.upnp;

import android.content.Context;

/**
 * The registry of the devices.
 * 
 */
public class DeviceRegistry {
	
	public DeviceRegistry(Context context) {
	}

	public int getDeviceCount() {
		return 0;
	}
	
	public UpnpDevice getDevice(int num) {
		return null;
	}

	public void update(UpnpDevice device, String url, int mediaType) {
	}

	public void remove(UpnpDevice device) {
	}
}
