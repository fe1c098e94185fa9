/*
 * Android service that owns the app's MediaServer. onCreate starts it on a system-chosen port (0),
 * stores the server and its port on the application object, then schedules idle checks; onDestroy
 * cancels them and stops and clears the server. Every 15 minutes stopIfIdle stops the service once
 * the server is missing or no longer alive.
 */
package com.qualanor.airbuddy.mediaserver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.MediaServiceStub;

import java.io.IOException;

public class MediaService extends Service {

	final String				tag				= "MediaService";
	/**
	 * Makes the first stopIfIdle call only schedule a check, so the service is not stopped right
	 * after creation.
	 */
	boolean						firstRun		= true;
	private final MediaServiceStub	binder			= new MediaServiceBinder(this);
	Handler						handler;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		AirBuddyApp application = (AirBuddyApp) getApplicationContext();
		application.mediaServer = new MediaServer(this, 0, true);
		try {
			application.mediaServer.start();
			application.mediaServerPort = application.mediaServer.getListeningPort();
		} catch (IOException e) {
			e.printStackTrace();
		}
		stopIfIdle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending ServiceStopTask so it cannot run after destruction.
		handler.removeCallbacksAndMessages(null);
		AirBuddyApp application = (AirBuddyApp) getApplicationContext();
		if (application.mediaServer != null) {
			application.mediaServer.stop();
			application.mediaServerPort = 0;
			application.mediaServer = null;
		}
	}

	void stopIfIdle() {
		if (!firstRun) {
			AirBuddyApp application = (AirBuddyApp) getApplicationContext();
			if (application.mediaServer == null || !application.mediaServer.isAlive()) {
				stopSelf();
				return;
			}
		}
		firstRun = false;
		// check again after 15 minutes
		handler.postDelayed(new ServiceStopTask(this), 900000L);
	}

}
