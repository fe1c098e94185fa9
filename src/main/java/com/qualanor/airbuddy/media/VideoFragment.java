/*
 * Lists the device's videos from the MediaStore, or shows a no-content message when none are
 * found. onCreateView queries once and keeps the cursor and its row count in fields that
 * VideoListAdapter and VideoClickListener read directly. The cursor is closed in onDestroyView, so
 * those readers must not touch it once the view is torn down. formatFileSize renders byte counts
 * for the rows.
 */
package com.qualanor.airbuddy.media;

import android.database.Cursor;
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

import java.util.Locale;

public class VideoFragment extends Fragment
{
	Cursor cursor;
	/**
	 * Row count from the last query; zero both for an empty result and a null cursor.
	 */
	int count = 0;
	ListView listView;
	private AdapterView.OnItemClickListener itemClickListener;
	
	/**
	 * constructor to setup the callbacks
	 */
	public VideoFragment()
	{
		// Created once per fragment and reattached each time the list is built.
		itemClickListener = new VideoClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		queryVideos();
		View rootView = null;
		// A zero count selects the empty layout, so the adapter exists only when there are rows.
		if (count != 0)
		{
			rootView = inflater.inflate(R.layout.fragment_video, container, false);
			setupList(rootView); 
		}
		else
		{
			rootView = inflater.inflate(R.layout.layout_no_content_available, container, false);
			showEmptyMessage( rootView);
		}
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Each onCreateView opens a new cursor, so closing here leaves at most one open per view
		// lifetime.
		closeCursor();
	}
	
	private void queryVideos()
	{
		System.gc();
		String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE };
		// No selection or sort order is given, so every external video comes back in the
		// provider's default order.
		cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,null, null, null);
		count = 0;
		if (cursor != null)
		{
			count = cursor.getCount();
		}
	}
	
	private void closeCursor()
	{
		if ( cursor != null)
		{
			cursor.close();
		}
	}
	
	private void showEmptyMessage( View rootView)
	{
		TextView txt = (TextView)rootView.findViewById( R.id.message);
		// Guards layouts that have no message view.
		if (txt != null)
		{
			txt.setText( getActivity().getResources().getString( R.string.no_video_found));
		}
	}

	private void setupList(View rootView)
	{
		listView = (ListView) rootView.findViewById(R.id.list);
		if ( listView != null)
		{
			// Single choice mode keeps at most one row checked.
			listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
			// The application context is used only to inflate rows; thumbnails use the activity's
			// content resolver.
			listView.setAdapter(new VideoListAdapter( this, getActivity().getApplicationContext()));
			listView.setOnItemClickListener( itemClickListener);
		}
	}
	
	public static String formatFileSize(long size, boolean si)
	{
	    // si uses powers of 1000 with prefix k, otherwise powers of 1024 with prefix K.
	    int unit = si ? 1000 : 1024;
	    if (size < unit) return size + " B";
	    // exp is the largest power of unit not above size, e.g. 1536 with unit 1024 gives exp 1
	    // and prints 1.5 KB.
	    int exp = (int) (Math.log(size) / Math.log(unit));
	    // exp is at least 1 after the check above, so exp-1 is a valid prefix index.
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
	    return String.format(Locale.US, "%.1f %sB", size / Math.pow(unit, exp), pre);
	}


}
