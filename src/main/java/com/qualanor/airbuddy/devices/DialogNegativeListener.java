/*
 * Handles the Cancel button of the password dialog by ending the picker's selection with no device
 * and dismissing the picker.
 */
package com.qualanor.airbuddy.devices;

import android.content.DialogInterface;

class DialogNegativeListener implements DialogInterface.OnClickListener
{
	final DevicePickerDialog	picker;

	DialogNegativeListener(DevicePickerDialog picker)
	{
		this.picker = picker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		picker.finishSelection( null );
	}
}
