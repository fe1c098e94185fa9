/*
 * Click listener that sets the slider's playing flag to true. While sending is on, it also
 * schedules the restart of the slideshow.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * The play button: starts the slideshow. With sending on, the next image follows one interval
 * later, as when sending is switched back on.
 */
class SliderPlayListener implements View.OnClickListener {
	final ImageSliderActivity activity;

	SliderPlayListener(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setPlaying(true);
		// With sending off, no restart is scheduled, because SliderAutoPlayRunnable advances on
		// its own timer.
		if (!activity.doNotSend) {
			activity.scheduleRestartSlideshow();
		}
	}
}
