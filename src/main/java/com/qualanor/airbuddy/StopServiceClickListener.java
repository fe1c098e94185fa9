/*
 * Stops the AirPlay service from the developer screen with an explicit intent naming the service
 * class.
 */
package com.qualanor.airbuddy;

import android.content.Intent;
import android.view.View;

import com.qualanor.airbuddy.airplay.AirPlayService;

/**
 * Stop button of the developer screen. Stops the AirPlay service.
 */
class StopServiceClickListener implements View.OnClickListener {
	final DeveloperActivity activity;

	StopServiceClickListener(DeveloperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Only a stop is issued here; the service is not started again, unlike the restart button.
		activity.stopService(new Intent(activity, AirPlayService.class));
	}
}
