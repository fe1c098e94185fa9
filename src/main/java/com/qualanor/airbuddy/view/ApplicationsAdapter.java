package com.qualanor.airbuddy.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.util.AppEntry;

import java.util.ArrayList;

/**
 * Adapter for the list of applications, showing label and icon of each one.
 * 
 */
public class ApplicationsAdapter extends BaseAdapter
{
	private Context context;

	/**
	 * Every element must be an AppEntry, or getView throws a ClassCastException.
	 */
	ArrayList items = null;

	/**
	 * Construct the adapter.
	 *
	 * @param context The context where the View associated to this Adapter is running
	 * @param items The applications to show
	 */
	public ApplicationsAdapter(Context context, ArrayList items)
	{
		super();
		this.context = context;
		this.items = items;
	}


	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public Object getItem(int location) {
		return items.get(location);
	}


	@Override
	public long getItemId(int id) {
		return id;
	}


	/**
	 * A new row is inflated on every call and convertView is never used.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View resultView = LayoutInflater.from(context).
			    inflate(R.layout.applications_list_row_item , parent, false);

		TextView tv = (TextView)resultView.findViewById(R.id.text1);
		ImageView icon = (ImageView)resultView.findViewById(R.id.icon);

		tv.setText(((AppEntry)items.get(position)).label);
		icon.setImageDrawable(((AppEntry)items.get(position)).icon);


		return resultView;
	}

}
