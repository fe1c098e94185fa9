package com.qualanor.airbuddy.upnp;

/**
 * The local representation of a remote device
 *
 */
public class UpnpDevice {
	/**
	 * findDevice lowercases this name before testing it against a filter.
	 */
	public String getName() {
		return "Test Device";
	}
}
