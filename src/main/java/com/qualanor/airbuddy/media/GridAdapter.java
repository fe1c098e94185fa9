/*
 * Feeds a grid that shows either all folders or the contents of one opened folder, switching on
 * whether PhotoFragment.openedFolder is null. Each cell reuses a ViewHolder kept in the view tag,
 * then asks the fragment's image loader to load the derived path, with LoadingListener and
 * ProgressListener updating that holder's progress bar.
 */
package com.qualanor.airbuddy.media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualanor.airbuddy.R;

public class GridAdapter extends BaseAdapter {

    final PhotoFragment owner;

    public GridAdapter(PhotoFragment fragment)
    {
        owner = fragment;
    }

    @Override
    public int getCount() {
        // Folder mode counts folderArray and opened-folder mode counts that folder's items, so the
        // array for the current mode must be set before the grid asks.
        return owner.openedFolder == null ? owner.folderArray.length : owner.openedFolder.items.length;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; data comes from the fragment's arrays by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final ViewHolder holder;

        // Child views are looked up once per new cell; recycled cells reuse the holder from the
        // tag.
        if (convertView == null) {

            view = owner.getActivity().getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
            holder = new ViewHolder( this);

            assert view != null;
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.header = (RelativeLayout) view.findViewById(R.id.header_title);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final String path;
        if (owner.openedFolder == null)
        {
            // A folder cell shows its first item as the cover image, with the folder name in a
            // visible header.
            path = owner.folderArray[position].getFirstItemPath();
            holder.title.setText(owner.folderArray[position].getName());
            holder.header.setVisibility( View.VISIBLE);
        }
        else
        {
            path = owner.openedFolder.getItemPath(position);
            // INVISIBLE hides the header but keeps its space in the layout.
            holder.header.setVisibility( View.INVISIBLE);
        }

        // New listeners per bind tie progress updates to this holder, so a recycled cell's bar
        // follows its latest request.
        owner.imageLoader.displayImage(path, holder.image, owner.displayOptions, new LoadingListener(this,holder), new ProgressListener(this,holder));

        return view;
    }



}
