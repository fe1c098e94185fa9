/*
 * Owns one AirPlayDiscovery built with the same context, local name, handler and listener, and
 * maps start, stop and refresh onto its start, stop and restart. Discovery results go to the
 * listener directly, not through this class.
 */
package com.qualanor.airbuddy.devices;

import android.content.Context;
import android.os.Handler;

import com.qualanor.airbuddy.airplay.AirPlayDiscovery;

public class DeviceScanner
{
	Context					context				= null;
	Handler					handler;

	String					deviceName			= null;

	DeviceListener	listener			= null;
	AirPlayDiscovery		airPlayScanner		= null;

	// ~ ---- ctor
	// ------------------------------------------------------------ //
	public DeviceScanner(Context context, String localDeviceName, Handler handler,
			DeviceListener listener)
	{
		this.listener = listener;
		this.handler = handler;
		this.context = context;
		this.deviceName = localDeviceName;

		airPlayScanner = new AirPlayDiscovery( context, localDeviceName, handler, listener );
	}

	public void start()
	{
		airPlayScanner.start();
	}

	public void stop()
	{
		airPlayScanner.stop();
	}

	public void refresh()
	{
		airPlayScanner.restart();
	}
}
