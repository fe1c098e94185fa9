/*
 * WebViewClient that, once a page finishes loading, closes the loading dialog and then shows the
 * license dialog if the activity is still in front.
 */
package com.qualanor.airbuddy;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Called when the page load of the license document is complete. Shows the
 * document and dismisses the progress dialog.
 */
class OpenSourceLicenseWebClient extends WebViewClient {
	final OpenSourceLicenseActivity activity;

	OpenSourceLicenseWebClient(OpenSourceLicenseActivity activity) {
		this.activity = activity;
	}

	public void onPageFinished(WebView view, String url) {
		// The isShowing check avoids dismissing a loading dialog that is already closed.
		if (activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
		}
		// Showing is skipped unless the activity is resumed, so a page that finishes while the
		// screen is paused leaves the license dialog hidden.
		if (activity.isResumed()) {
			activity.licenseDialog.show();
		}
	}
}
