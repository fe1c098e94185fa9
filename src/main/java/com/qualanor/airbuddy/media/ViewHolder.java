/*
 * Caches one grid cell's child views so GridAdapter and its listeners can update image, progress,
 * title and header without repeated lookups.
 */
package com.qualanor.airbuddy.media;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder
{
	final GridAdapter adapter;
    ImageView image;
    ProgressBar progress;
    TextView title;
    RelativeLayout header;
	ViewHolder(GridAdapter gridAdapter)
	{
		adapter = gridAdapter;
	}
}
