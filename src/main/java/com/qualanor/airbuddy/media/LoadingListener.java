/*
 * Drives a grid cell's progress bar during image loading: reset and shown when loading starts,
 * hidden on both failure and completion. Only the ViewHolder's progress bar is touched.
 */
package com.qualanor.airbuddy.media;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class LoadingListener extends SimpleImageLoadingListener
{
	final GridAdapter adapter;
	final ViewHolder holder;
	LoadingListener(GridAdapter gridAdapter, ViewHolder viewholder)
	{
		adapter = gridAdapter;
		holder = viewholder;
	}

    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
        // Resetting first keeps a recycled cell from briefly showing the previous image's
        // percentage.
        holder.progress.setProgress(0);
        holder.progress.setVisibility(View.VISIBLE);

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        // Failure hides the bar the same way completion does; the cell shows no error.
        holder.progress.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        holder.progress.setVisibility(View.GONE);

    }
}
