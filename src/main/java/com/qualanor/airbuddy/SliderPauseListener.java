/*
 * Click listener that sets the slider's playing flag to false; the posted runnables check that
 * flag before advancing.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * The pause button: stops the slideshow on the image shown.
 */
class SliderPauseListener implements View.OnClickListener {
	final ImageSliderActivity activity;

	SliderPauseListener(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setPlaying(false);
	}
}
