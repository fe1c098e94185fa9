/*
 * PagerAdapter for ImageSliderActivity. Each page is a fresh ImageView that the activity's
 * imageLoader fills using the activity's displayOptions. The page object handed to the pager is
 * that ImageView itself, so adding, removing and matching all work on the same instance.
 */
package com.qualanor.airbuddy;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page per image of the slider's list; each page is an ImageView that the image loader fills
 * from the slider's path for it.
 */
class ImagePagerAdapter extends PagerAdapter {
	final ImageSliderActivity activity;
	final String[] images;

	ImagePagerAdapter(ImageSliderActivity activity, String folderPath, String[] images) {
		this.activity = activity;
		this.images = images;
	}

	@Override
	public int getCount() {
		// The page count comes from the length of the images array. A null array would throw here.
		return images.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		// The path is asked from the activity by position, so getImagePath must accept every index
		// from 0 to images.length - 1.
		String path = activity.getImagePath(position);
		activity.imageLoader.displayImage(path, imageView, activity.displayOptions);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the ImageView returned by instantiateItem, so it can be cast and removed
		// directly.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view it added.
		return view == object;
	}
}
