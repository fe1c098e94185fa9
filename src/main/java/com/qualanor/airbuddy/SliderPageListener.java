/*
 * Page-change listener for the slider. Only page selection does work: it may share the newly shown
 * image. The scroll callbacks are empty.
 */
package com.qualanor.airbuddy;

import android.support.v4.view.ViewPager;

/**
 * Each image that comes into view, by swipe or by the slideshow, is sent unless sending is off.
 */
class SliderPageListener implements ViewPager.OnPageChangeListener {
	final ImageSliderActivity activity;

	SliderPageListener(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		// doNotSend is read each time a page is selected, so switching sending on affects only
		// pages selected afterwards.
		if (!activity.doNotSend) {
			NetworkUtils.shareContent(activity, false, "image/*", activity.getImagePath(position));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
