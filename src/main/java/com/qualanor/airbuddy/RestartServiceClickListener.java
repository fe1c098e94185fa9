/*
 * Restarts the AirPlay service from the developer screen by issuing a stop and then a start.
 */
package com.qualanor.airbuddy;

import android.content.Intent;
import android.view.View;

import com.qualanor.airbuddy.airplay.AirPlayService;

/**
 * Restart button of the developer screen. Stops the AirPlay service and starts it again.
 */
class RestartServiceClickListener implements View.OnClickListener {
	final DeveloperActivity activity;

	RestartServiceClickListener(DeveloperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, AirPlayService.class);
		// The same explicit intent names the service in both calls, and the stop is always issued
		// before the start.
		activity.stopService(intent);
		activity.startService(intent);
	}
}
