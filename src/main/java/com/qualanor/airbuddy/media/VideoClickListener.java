package com.qualanor.airbuddy.media;

import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.qualanor.airbuddy.NetworkUtils;

class VideoClickListener implements AdapterView.OnItemClickListener
{
	
	/**
	 * Fragment instance
	 */
	final VideoFragment fragment;
	
	/**
	 * constructor
	 */
	VideoClickListener( VideoFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/**
	 * Hands the selected video's file path to NetworkUtils.shareContent
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		System.gc();

		view.setSelected(true);
		// The cursor is null when the media query returned nothing; the tap then only marks the
		// row selected.
		if ( fragment.cursor != null)
		{
			// This moves the same cursor VideoListAdapter reads, which is safe only because
			// getView repositions it on every bind.
			fragment.cursor.moveToPosition(position);
			String path = fragment.cursor.getString( fragment.cursor.getColumnIndex( MediaStore.Video.Media.DATA));
			NetworkUtils.shareContent( fragment.getActivity(), false, "video/*", path);
		}
	}
	
}
