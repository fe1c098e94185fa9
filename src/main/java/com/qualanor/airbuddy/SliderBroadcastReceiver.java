/*
 * Receiver that passes every intent it gets, whatever its action, to
 * ImageSliderActivity.handleIntent. It does no filtering of its own.
 */
package com.qualanor.airbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands PHOTO_SEND_OK and PHOTO_SEND_FAILED, sent by the AirPlay client, to the slider.
 */
class SliderBroadcastReceiver extends BroadcastReceiver {
	final ImageSliderActivity activity;

	SliderBroadcastReceiver(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.handleIntent(intent);
	}
}
