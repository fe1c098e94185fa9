/*
 * Toolbar navigation click handler that finishes the AboutActivity it holds. The clicked view is
 * not read.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Navigation icon of the about toolbar. Closes the screen.
 */
class AboutFinishListener implements View.OnClickListener {
	final AboutActivity activity;

	AboutFinishListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
