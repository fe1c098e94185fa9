/*
 * Backs a list of DeviceInfo entries. Each row shows the device name, with the system info icon
 * for two marker entries or the device icon otherwise. A marker entry has port 0 and a fixed
 * sentinel host. Only the placeholder marker is disabled; the click-to-refresh marker stays
 * enabled like a real device.
 */
package com.qualanor.airbuddy.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.DeviceInfo;

import java.util.ArrayList;

/*
 * Adapter for the device list. Placeholder entries get an info icon.
 * 
 */
public class DevicesAdapter extends BaseAdapter
{
	private Context context;
	
	ArrayList items = null;
	
	/**
	 * Construct the adapter.
	 *
	 * @param context The context where the View associated to this Adapter is running
	 * @param items The devices to show
	 */

	public DevicesAdapter(Context context, ArrayList items) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row.
		View resultView = LayoutInflater.from(context).
			    inflate(R.layout.devices_list_row_item , parent, false);
		TextView tv = (TextView)resultView.findViewById(R.id.text1);
		ImageView icon = (ImageView)resultView.findViewById(R.id.icon);
		DeviceInfo item = (DeviceInfo)items.get(position);
		tv.setText(item.name);
		if( isPlaceholderEntry( item) || isClickToRefreshEntry(item)){
			icon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_dialog_info));
		} else {
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_airplaydevice));
		}
			    
		return resultView;
	}

	boolean isPlaceholderEntry(DeviceInfo item) {
		// A null item is never a marker; a marker needs port 0 and an exact host match.
		return (item != null && item.port==0 && item.host.contentEquals("0I.0I.0I.0I"));
	}
	
	boolean isClickToRefreshEntry(DeviceInfo item) {
		return (item != null && item.port==0 && item.host.contentEquals("0R.0R.0R.0R"));
	}
	

	@Override
	public boolean areAllItemsEnabled(){
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position){
		// Disables only placeholder rows; the cast assumes every item is a DeviceInfo.
		return !isPlaceholderEntry((DeviceInfo)items.get(position));
	}

}
