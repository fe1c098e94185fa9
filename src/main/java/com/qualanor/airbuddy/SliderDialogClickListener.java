/*
 * Button listener that only dismisses the dialog; it reads no input and changes nothing in the
 * activity.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Cancel in the slideshow time dialog: the dialog closes and the interval stays.
 */
class SliderDialogClickListener implements DialogInterface.OnClickListener {
	final ImageSliderActivity activity;

	SliderDialogClickListener(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
