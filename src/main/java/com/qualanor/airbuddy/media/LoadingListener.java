package com.qualanor.airbuddy.media;

import android.graphics.Bitmap;
import android.view.View;

import com.d.a.b.a.b_2;
import com.d.a.b.a.m;

class LoadingListener extends m
{
	final GridAdapter adapter;
	final ViewHolder holder;
	LoadingListener(GridAdapter gridAdapter, ViewHolder viewholder)
	{
		adapter = gridAdapter;
		holder = viewholder;
	}

    @Override
    public void a(String s, View view)
    {
        holder.progress.setProgress(0);
        holder.progress.setVisibility(View.VISIBLE);

    }

    @Override
    public void a(String s, View view, b_2 failReason) {

        holder.progress.setVisibility(View.GONE);
    }

    @Override
    public void a(String s, View view, Bitmap loadedImage) {
        holder.progress.setVisibility(View.GONE);

    }
}
