/*
 * Cancel listener that only dismisses the dialog and leaves the activity's interval untouched.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;

/**
 * Back in the slideshow time dialog: as Cancel, the interval stays.
 */
class SliderCancelListener implements DialogInterface.OnCancelListener {
	final ImageSliderActivity activity;

	SliderCancelListener(ImageSliderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
