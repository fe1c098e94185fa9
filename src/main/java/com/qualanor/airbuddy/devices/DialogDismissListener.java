/*
 * Runs when the picker dialog closes by any path: it first stops the device scanner, then tells
 * the callback that the dialog was dismissed.
 */
package com.qualanor.airbuddy.devices;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener
{
	final DevicePickerDialog	picker;

	DialogDismissListener(DevicePickerDialog picker)
	{
		this.picker = picker;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// discovery ends with the dialog
		if (picker.scanner != null)
		{
			picker.scanner.stop();
		}
		if(picker.callback != null)
		{
			picker.callback.onDismissed(picker.dialog);
		}
	}
}
