/*
 * Forwards a tap on a row of the device picker's list to the picker, passing the DeviceInfo found
 * at that position in the picker's listItems.
 */
package com.qualanor.airbuddy.devices;

import android.view.View;
import android.widget.AdapterView;

class DeviceItemClickListener implements AdapterView.OnItemClickListener
{
	final DevicePickerDialog	picker;

	DeviceItemClickListener(DevicePickerDialog picker)
	{
		this.picker = picker;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position >= 0)
		{
			picker.onDeviceSelected( picker.listItems.get( position ) );
		}
	}
}
