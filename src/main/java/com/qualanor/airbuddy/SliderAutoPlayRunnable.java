/*
 * Reschedules unconditionally, so the timer keeps running while paused or while sending; only the
 * advance is skipped.
 */
package com.qualanor.airbuddy;

/**
 * The slideshow's timer: while playing with sending off it moves to the next image, then it posts
 * itself again. With sending on, PHOTO_SEND_OK moves the slideshow on instead.
 */
class SliderAutoPlayRunnable implements Runnable {
	final ImageSliderActivity activity;

	SliderAutoPlayRunnable(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.playing && activity.doNotSend) {
			activity.showNextImage();
		}
		activity.scheduleNextSlide();
	}
}
