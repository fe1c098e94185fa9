/*
 * Shows the shared images as a two-level grid, folders first and then the images of an opened
 * folder, and starts an image slider activity when an image is tapped. loadPhotos reads each
 * image's path and date taken, addImage groups the images into Folder objects by day taken or by
 * parent directory, and finishFolders sorts them and fixes them into folderArray. openedFolder
 * selects which level the grid shows; PhotoItemClickListener and goBack change it and notify the
 * grid adapter. The grouping mode comes from the "sort_by_date" preference, and setSortByDate
 * switches it and reloads everything.
 */
package com.qualanor.airbuddy.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.qualanor.airbuddy.ImageSliderActivity;
import com.qualanor.airbuddy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoFragment extends Fragment
{
	protected AbsListView			gridView;

	/**
	 * Shared Universal Image Loader instance; displayOptions sets its loading, empty and error
	 * images and turns on memory and disk caching.
	 */
	protected ImageLoader			imageLoader		= ImageLoader.getInstance();
	DisplayImageOptions	displayOptions;
	int								imageCount;

	/**
	 * true groups images by day taken; false groups them by directory.
	 */
	boolean							sortByDate		= true;

	/**
	 * Folders fixed by finishFolders; at the folder level, grid positions index into this array.
	 */
	Folder[]						folderArray;
	/**
	 * Working list used only while loadPhotos runs; it is null at all other times.
	 */
	ArrayList<Folder>				folderList		= null;

	public PhotoFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		// required for image loader
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading( R.drawable.spinner_black_48_1 )
				.showImageForEmptyUri( R.drawable.ic_image_empty )
				.showImageOnFail( R.drawable.ic_file_error ).cacheInMemory( true )
				.cacheOnDisk( true ).considerExifParams( true )
				.bitmapConfig( Bitmap.Config.RGB_565 ).build();

		// Read once at creation, and true when the preference was never set.
		sortByDate = readSortPreference( getActivity() );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// load available images
		loadPhotos();

		View view = null;

		if (imageCount != 0)
		{
			view = inflater.inflate( R.layout.fragment_photo, container, false );

			setupGrid( view );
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
		super.onDestroyView();
	}

	public void goBack()
	{
		// At the folder level, back closes the activity; inside a folder it returns to the folder
		// list.
		if (openedFolder == null)
		{
			getActivity().finish();
		}
		else
		{
			openedFolder = null;
			( (GridAdapter) ( (GridView) gridView ).getAdapter() ).notifyDataSetChanged();
		}
	}

	private void showEmptyMessage(View view)
	{
		TextView message = (TextView) view.findViewById( R.id.message );
		if (message != null)
		{
			message.setText( getActivity().getResources().getString( R.string.no_photo_found ) );
		}
	}

	private void setupGrid(View view)
	{

		gridView = (GridView) view.findViewById( R.id.gridview );

		if (gridView != null)
		{
			( (GridView) gridView ).setAdapter( new GridAdapter(this) );
			gridView.setOnItemClickListener( new PhotoItemClickListener(this) );
		}
	}

	/**
	 * null means the grid shows folders; otherwise it shows this folder's images.
	 */
	Folder			openedFolder	= null;

	void openSlider(Folder folder, String[] folderItemUris, int position)
	{
		Intent sliderIntent = new Intent( getActivity(), ImageSliderActivity.class );
		// Only directory mode leaves a folder's name null; in that mode item names are bare file
		// names, so the folder path is sent along with them.
		if(folder.name == null)
		{
			sliderIntent.putExtra( "folder_path", folder.path );
		}

		sliderIntent.putExtra( "image_list", folderItemUris );
		// The position is the index of the tapped image within image_list.
		sliderIntent.putExtra( "image_position", position );

		startActivity( sliderIntent );
	}

	/**********************************************************************************/

	private void loadPhotos()
	{
		// Clears the per-load state so that a reload starts again at the folder level.
		imageCount = 0;
		openedFolder = null;

		String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_TAKEN };

		ContentResolver contentResolver = getActivity().getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = contentResolver.query( uri, projection, null, null, null);
		if (cursor != null)
		{
			imageCount = cursor.getCount();

			int imageIndex = 0;
			String filePath = "";

			while (cursor.moveToNext())
			{
				filePath = cursor.getString( cursor.getColumnIndex( MediaStore.Images.Media.DATA ) );

				String imageUri = "file://" + filePath;

				addImage( imageUri, cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));


				imageIndex++;
			}
			cursor.close();
		}

		// Folder finishing must come after every image is added, because it converts the lists to
		// arrays and drops them.
		prepareFolders();
		finishFolders();
	}

	String formatDate(long timestamp)
	{
		Date date = new Date(timestamp);
		// The format has day precision, so all images taken on the same day give the same text and
		// land in one folder.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
		return sdf.format(date);
	}

	private void addImage(String imageUri, long dateTaken)
	{
		String folderPath;
		String name = null;
		String itemName;

		long date = 0;

		// group by date taken
		if (sortByDate)
		{
			// In date mode, the formatted day is both the folder's name and its key, and each item
			// keeps its full URI.
			date = dateTaken;
			name = formatDate(dateTaken);
			folderPath = name;
			itemName = imageUri;
		}
		else
		{
			// group by location
			String[] pieces = imageUri.split("[\\/][^\\/]+$");
			folderPath = pieces[0];

			// get file name
			Pattern pattern = Pattern.compile("[^\\/]+$");
			// Matches the text after the last slash, which is "a.jpg" for the same URI.
			Matcher matcher = pattern.matcher(imageUri);

			// In directory mode, name stays null and date stays 0 for the folder and its items.
			itemName = "";
			if (matcher.find())
			{
				// get the matching string
				itemName = matcher.group(0);
			}
		}

		if (folderList == null)
		{
			folderList = new ArrayList<Folder>();
		}

		boolean exists = false;
		// Linear search by key: the first image with a new key creates the folder, and that
		// image's date becomes the folder's date.
		for (Folder readFolder : folderList)
		{
			if (readFolder.path.equals(folderPath))
			{
				exists = true;
				// add this record
				readFolder.children.add(new MediaItem(this, itemName, date));
				break;
			}
		}

		if (false == exists)
		{
			Folder folder = new Folder(this, name, folderPath, date);

			folder.children.add(new MediaItem(this, itemName, date));

			folderList.add(folder);
		}
	}

	private void prepareFolders()
	{
		if (folderList != null)
		{
			for (Folder folder : folderList)
			{
			}
		}
	}

	private void finishFolders()
	{
		// Runs once per load. After conversion, folderList is set to null so that the next
		// loadPhotos builds a new list instead of appending to this one.
		if (folderList != null)
		{
			// sort it
			if (sortByDate)
			{
				// Folders are ordered newest first only in date mode; directory folders keep the
				// order in which their first image was found.
				Collections
						.sort(folderList, new FolderDateComparator(this));
			}

			for (Folder readFolder : folderList)
			{
				// sort entries
				if (sortByDate)
				{
					// Items within a folder are sorted only in date mode.
					Collections.sort(readFolder.children, new EntryComparator(this));
				}
				// convert arraylist items to array items
				readFolder.items = (MediaItem[]) readFolder.children.toArray(new MediaItem[readFolder.children.size()]);

				// The children list is dropped after conversion, so later code reads a folder's
				// images through items.
				readFolder.children = null;
			}

			// convert list to array
			folderArray = folderList.toArray(new Folder[folderList.size()]);

			// remove list
			folderList = null;
		}
	}

	public void setSortByDate(boolean sortByDate)
	{
		// Skipped when no images were found, because the empty layout is shown then and no grid
		// adapter exists to refresh.
		if (imageCount != 0)
		{
			this.sortByDate = sortByDate;
			// The reload rebuilds folderArray and clears openedFolder, so the grid returns to the
			// folder level.
			loadPhotos();

			// reload ui
			( (GridAdapter) ( (GridView) gridView ).getAdapter() ).notifyDataSetChanged();
		}
	}

	public boolean readSortPreference(Context ctx)
	{
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences( ctx );
		// Defaults to true when the key is absent.
		return appPreferences.getBoolean( "sort_by_date", true );
	}

	/**********************************************************************************/
}
