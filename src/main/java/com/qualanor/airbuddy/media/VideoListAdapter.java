/*
 * Binds each list row to VideoFragment's shared cursor: the row position moves the cursor, then
 * the display name, a formatted size and a micro thumbnail are read from that row. The row count
 * comes from the fragment's count field, set when the cursor was queried.
 */
package com.qualanor.airbuddy.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualanor.airbuddy.R;

public class VideoListAdapter extends BaseAdapter
{
	private Context context;
	final VideoFragment fragment;

	public VideoListAdapter(VideoFragment fragment, Context ctx)
	{
		this.fragment = fragment;
		context = ctx;
	}

	@Override
	public int getCount()
	{
		return fragment.count;
	}

	@Override
	public Object getItem(int position)
	{
		// Items are identified by position only; the data lives in the cursor.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Only new rows are inflated; recycled rows are overwritten below.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.video_list_row_item, parent, false);
		}

		// With a null cursor a recycled row keeps its previous text and icon.
		if (fragment.cursor != null)
		{
			fragment.cursor.moveToPosition(position);
			String name = fragment.cursor.getString(fragment.cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
			// Size is read as a string and a null becomes 0 B; e.g. 2097152 formats as 2.0 MB.
			String fs = fragment.cursor.getString(fragment.cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
			String info = VideoFragment.formatFileSize(Long.parseLong(fs == null ? "0" : fs), false);
			((TextView) view.findViewById(R.id.text1)).setText(name);
			((TextView) view.findViewById(R.id.text2)).setText(info);
			long id = fragment.cursor.getLong(fragment.cursor.getColumnIndex(MediaStore.Video.Media._ID));
			ContentResolver crThumb = fragment.getActivity().getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes the thumbnail at full resolution.
			options.inSampleSize = 1;
	        // The thumbnail is fetched synchronously on every bind, on the thread that calls
	        // getView.
	        Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, options);  
	        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(curThumb);
		}
		return view;
	}
}
