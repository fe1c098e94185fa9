/*
 * Plain serializable record with public mutable fields. The shorter constructor fills name, host,
 * port and the features value, and the longer one delegates to it and then sets the password flag.
 */
package com.qualanor.airbuddy.airplay;

import java.io.Serializable;

/**
 * One AirPlay device as found by discovery or chosen by the user; DeviceStore keeps the chosen
 * one serialized. active means the device asks for a password, token holds that password, and
 * timestamp holds the device's ab.features value.
 */
public class DeviceInfo implements Serializable {
	/**
	 * A fixed value keeps serialized copies readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String name;
	public String host;
	public int port;
	public String token = null;
	public boolean active = false;
	public long timestamp;

	public DeviceInfo(String name, String host, int port, long features) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.timestamp = features;
	}

	public DeviceInfo(String name, String deviceId, boolean pw, String host, int port, long features) {
		this(name, host, port, features);
		this.active = pw;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
