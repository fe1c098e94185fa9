/*
 * Toolbar navigation click handler that finishes the D2Activity it holds. The clicked view is not
 * read.
 */
package com.qualanor.airbuddy;

import android.view.View;

/**
 * Navigation icon of the D2 toolbar. Closes the screen.
 */
class D2NavigationListener implements View.OnClickListener {
	final D2Activity activity;

	D2NavigationListener(D2Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
