/*
 * Starts the AirPlay service when a broadcast arrives, unless the user has turned the boot-time
 * setting off. onReceive passes the context to startIfEnabled, which reads the default shared
 * preferences and only then calls startAirPlayService.
 */
package com.qualanor.airbuddy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualanor.airbuddy.airplay.AirPlayService;

public class AutoStartOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startIfEnabled(context);
	}

    void startIfEnabled(Context context) {
        Boolean runOnBootUp = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as enabled, so a fresh install starts the service.
        runOnBootUp = prefs.getBoolean("enable_server_on_bootup", true);
        if (runOnBootUp) {
            startAirPlayService(context);
        }
    }
    
    void startAirPlayService(Context context) {
        Intent serviceIntent = new Intent(context, AirPlayService.class);
        context.startService(serviceIntent);    	
    }
}
