/*
 * Holds the dialog's EditText so its text is read at click time. Parsing the raw string is left to
 * applySlideshowTimeText.
 */
package com.qualanor.airbuddy;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK in the slideshow time dialog: the seconds typed become the new interval.
 */
class SliderInputListener implements DialogInterface.OnClickListener {
	final ImageSliderActivity activity;
	final EditText input;

	SliderInputListener(ImageSliderActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.applySlideshowTimeText(input.getText().toString());
	}
}
