/*
 * Delayed job posted by the picker's reset that rebuilds the list from the collected devices.
 */
package com.qualanor.airbuddy.devices;

class RefreshTask implements Runnable
{
	final DevicePickerDialog	picker;

	RefreshTask(DevicePickerDialog picker)
	{
		this.picker = picker;
	}

	@Override
	public void run()
	{
		picker.refreshView();
	}
}
