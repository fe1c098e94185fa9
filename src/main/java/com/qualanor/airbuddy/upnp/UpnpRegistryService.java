/*
 * A Service whose onBind returns null, so clients get no binding interface.
 */
package com.qualanor.airbuddy.upnp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpnpRegistryService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
