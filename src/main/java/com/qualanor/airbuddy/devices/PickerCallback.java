/*
 * Receives the picker's outcome: a device was chosen, or the dialog closed.
 */
package com.qualanor.airbuddy.devices;

import android.app.AlertDialog;

public interface PickerCallback
{
	public void onPicked(AlertDialog dialog);

	public void onDismissed(AlertDialog dialog);
}
