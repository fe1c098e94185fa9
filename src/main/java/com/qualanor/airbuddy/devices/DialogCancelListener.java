/*
 * On cancel of the password dialog, ends the picker's selection with no device, which dismisses
 * the picker.
 */
package com.qualanor.airbuddy.devices;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final DevicePickerDialog	picker;

	DialogCancelListener(DevicePickerDialog picker)
	{
		this.picker = picker;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		picker.finishSelection( null );
	}
}
