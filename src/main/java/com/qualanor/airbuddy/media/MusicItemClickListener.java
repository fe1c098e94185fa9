package com.qualanor.airbuddy.media;

import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;

class MusicItemClickListener implements AdapterView.OnItemClickListener
{
	final MusicFragment	fragment;

	MusicItemClickListener(MusicFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		System.gc();

		RadioButton radioButton = (RadioButton) view.findViewById( R.id.radioButton1 );

		// The row is marked first; the adapter keeps the position so recycled rows show the right
		// state.
		fragment.adapter.setChecked( position, radioButton );

		if (fragment.cursor != null)
		{
			// List position equals cursor row because the adapter maps positions to rows one to
			// one.
			fragment.cursor.moveToPosition( position );

			String filePath = fragment.cursor.getString( fragment.cursor.getColumnIndex( MediaStore.Audio.Media.DATA ) );

			// share file
			NetworkUtils.shareContent( fragment.getActivity(), false, "audio/*", filePath );

		}

	}
}
