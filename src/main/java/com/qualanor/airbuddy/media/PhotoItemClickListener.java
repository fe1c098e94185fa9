/*
 * Handles grid taps on two levels. At the folder list, it opens the tapped folder in place and
 * refreshes the grid. Inside a folder, it collects the open folder's item names in display order
 * and starts the slider at the tapped position.
 */
package com.qualanor.airbuddy.media;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

class PhotoItemClickListener implements AdapterView.OnItemClickListener
{
	final PhotoFragment	fragment;

	PhotoItemClickListener(PhotoFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// check location
		if (fragment.openedFolder == null)
		{
			// going into folder
			fragment.openedFolder = fragment.folderArray[position];
			( (GridAdapter) ( (GridView) fragment.gridView ).getAdapter() ).notifyDataSetChanged();
		}
		else
		{
			// open image

			String[] folderItemUris = new String[fragment.openedFolder.items.length];
			for (int i = 0; i < fragment.openedFolder.items.length; i++)
			{
				folderItemUris[i] = fragment.openedFolder.items[i].name;
			}

			fragment.openSlider(fragment.openedFolder, folderItemUris, position);
		}
	}
}
