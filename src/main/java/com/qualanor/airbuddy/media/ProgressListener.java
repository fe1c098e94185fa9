/*
 * Reports image download progress into the cell's progress bar as a percentage.
 */
package com.qualanor.airbuddy.media;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

class ProgressListener implements ImageLoadingProgressListener 
{
	final GridAdapter adapter;
     final ViewHolder holder;
	ProgressListener(GridAdapter gridAdapter, ViewHolder viewholder)
	{
		adapter = gridAdapter;
		holder = viewholder;
	}

	@Override
    public void onProgressUpdate(String imageUri, View view, int current, int total)
    {
        // Float math avoids integer truncation, e.g. 300 of 1200 gives 25; a total of 0 gives NaN
        // or infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
        holder.progress.setProgress(Math.round(100.0f * current / total));
    }
}
