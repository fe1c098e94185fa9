/*
 * Lists audio tracks from the shared media store and lets the user share one by tapping it.
 * onCreateView queries the store into a cursor held in a field, then shows either the list or a
 * no-content layout. MusicListAdapter and MusicItemClickListener read rows from that same cursor
 * by list position, so the cursor stays open while the view exists and is closed in onDestroyView.
 */
package com.qualanor.airbuddy.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualanor.airbuddy.R;

/**
 * A fragment containing a simple view.
 */
public class MusicFragment extends Fragment
{

	ListView					listView;
	/**
	 * Number of cursor rows, or 0 when the query returned null; the adapter reports it as its row
	 * count.
	 */
	int							trackCount;
	MusicListAdapter			adapter;
	Cursor						cursor;
	int selectedPosition = -1;

	private AdapterView.OnItemClickListener	itemClickListener	= new MusicItemClickListener(this);

	public MusicFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// load song records
		queryMusic();

		View view = null;

		// Zero tracks, including a query that returned null, shows the empty layout and skips list
		// setup.
		if (trackCount != 0)
		{
			view = inflater.inflate( R.layout.fragment_music, container, false );

			// setup list
			setupList( view );
		}
		else
		{
			view = inflater.inflate( R.layout.layout_no_content_available, container, false );
			showEmptyMessage( view );
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Closing the cursor here pairs with the query in onCreateView, since every new view runs
		// a fresh query.
		super.onDestroyView();

		// close cursor
		closeCursor();
	}

	private void queryMusic()
	{
		// run garbage collection
		System.gc();

		trackCount = 0;

		// DATA is the file path the click listener shares; TITLE, ALBUM and ARTIST fill the three
		// texts of each row.
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST };

		ContentResolver contentResolver = getActivity().getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		cursor = contentResolver.query( uri, projection, null, null, null );

		if (cursor != null)
		{
			trackCount = cursor.getCount();
		}
	}

	private void closeCursor()
	{
		if (cursor != null)
		{
			// close cursor
			cursor.close();
		}
	}

	private void showEmptyMessage(View view)
	{
		TextView message = (TextView) view.findViewById( R.id.message );
		if (message != null)
		{
			message.setText( getActivity().getResources().getString( R.string.no_music_found ) );
		}
	}

	private void setupList(View view)
	{
		listView = (ListView) view.findViewById( R.id.list );
		if (listView != null)
		{
			// single choice mode
			listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

			// prepare handlers

			adapter = new MusicListAdapter(this, getActivity().getApplicationContext() );
			// The adapter holds the fragment so it reads cursor and trackCount each time a row is
			// drawn.
			listView.setAdapter( adapter );

			// set click handler
			listView.setOnItemClickListener( itemClickListener );
		}
	}
}
