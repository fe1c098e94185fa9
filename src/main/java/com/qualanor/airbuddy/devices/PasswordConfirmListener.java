/*
 * Handles OK in the password dialog for one device: a non-empty entry is stored on the device as
 * its token before the picker saves and reports the device.
 */
package com.qualanor.airbuddy.devices;

import android.content.DialogInterface;
import android.widget.EditText;

import com.qualanor.airbuddy.airplay.DeviceInfo;

class PasswordConfirmListener implements DialogInterface.OnClickListener
{
	final DevicePickerDialog	picker;
	final EditText				input;
	final DeviceInfo			device;

	PasswordConfirmListener(DevicePickerDialog picker, EditText input, DeviceInfo device)
	{
		this.picker = picker;
		this.input = input;
		this.device = device;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String password = input.getText().toString();
		// An empty entry, or a missing device, ends the selection with no device, the same as
		// Cancel.
		if (device != null && password.matches( "" ) == false)
		{
			device.setToken( password );
			picker.finishSelection(device);
		}
		else
		{
			picker.finishSelection(null);
		}
	}
}
