/*
 * Checks playing when it runs rather than when it is posted, so a pause in between cancels the
 * advance.
 */
package com.qualanor.airbuddy;

/**
 * Posted one interval after a photo was sent (or sending was switched back on): moves to the next
 * image, whose page listener sends it in turn. Nothing happens once the slideshow is paused.
 */
class SliderAdvanceRunnable implements Runnable {
	final ImageSliderActivity activity;

	SliderAdvanceRunnable(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.playing) {
			activity.showNextImage();
		}
	}
}
