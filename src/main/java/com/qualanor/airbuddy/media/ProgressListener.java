package com.qualanor.airbuddy.media;

import android.view.View;

import com.d.a.b.a.f;

class ProgressListener implements f 
{
	final GridAdapter adapter;
     final ViewHolder holder;
	ProgressListener(GridAdapter gridAdapter, ViewHolder viewholder)
	{
		adapter = gridAdapter;
		holder = viewholder;
	}

	@Override
    public void a(String s, View view, int current, int total)
    {
        holder.progress.setProgress(Math.round(100.0f * current / total));
    }
}
