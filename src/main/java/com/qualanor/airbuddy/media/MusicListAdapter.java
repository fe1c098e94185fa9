/*
 * Builds the music list's rows straight from MusicFragment's cursor: position n is cursor row n,
 * and the row count is the fragment's trackCount. It also tracks one checked row, both by position
 * and by the RadioButton view that was last checked.
 */
package com.qualanor.airbuddy.media;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualanor.airbuddy.R;

class MusicListAdapter extends BaseAdapter
{

	private Context		context;
	private RadioButton	checkedButton	= null;
	int checkedPosition = -1;
	final MusicFragment fragment;

	public MusicListAdapter(MusicFragment fragment, Context context)
	{
		this.fragment = fragment;
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return fragment.trackCount;
	}

	@Override
	public Object getItem(int position)
	{
		// Items carry nothing beyond their position, because rows read the cursor directly.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Unchecks the previously checked view before checking the new one, so at most one visible
	 * radio button is on. The position is kept as well, because a recycled view may later show a
	 * different row.
	 */
	public void setChecked(int position, RadioButton button)
	{
		if (checkedButton != null)
			checkedButton.setChecked( false );

		if (button != null)
			button.setChecked( true );

		checkedPosition = position;
		checkedButton = button;
	}

	public int getCheckedPosition()
	{
		return checkedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row view is reused when one is offered; a new one is inflated only otherwise.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from( context );

			convertView = inflater.inflate( R.layout.music_list_row_item, parent, false );
		}

		if (fragment.cursor != null)
		{
			fragment.cursor.moveToPosition( position );

			String title = fragment.cursor.getString( fragment.cursor.getColumnIndex( MediaStore.Audio.Media.TITLE ) );
			String album = fragment.cursor.getString( fragment.cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM ) );
			String artist = fragment.cursor.getString( fragment.cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST ) );

			TextView titleTxt = (TextView) convertView.findViewById( R.id.text1 );
			titleTxt.setText( title );

			TextView albumTxt = (TextView) convertView.findViewById( R.id.text2 );
			albumTxt.setText( album );

			TextView artistTxt = (TextView) convertView.findViewById( R.id.text3 );
			artistTxt.setText( artist );

			RadioButton radioButton = (RadioButton) convertView.findViewById( R.id.radioButton1 );

			// The checked state is set again from the stored position on every bind, so a recycled
			// view showing another row does not keep an old check.
			if (position == fragment.adapter.getCheckedPosition())
				radioButton.setChecked( true );
			else
				radioButton.setChecked( false );
		}

		return convertView;
	}
}
