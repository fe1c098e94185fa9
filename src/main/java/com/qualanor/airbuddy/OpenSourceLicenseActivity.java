/*
 * Runs a load-then-show sequence over two dialogs held in fields. A progress dialog covers the
 * screen while a worker thread reads the licence page. A licence dialog then takes over, or a
 * toast reports failure and the screen closes. onDestroy dismisses whichever dialog is still
 * showing, so neither outlives the window.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Shows the licences of the libraries the app ships (assets/licenses.html) in a dialog over this
 * screen. TextLoadTask reads the document off the main thread and OpenSourceLicenseHandler gets
 * the result; OpenSourceLicenseWebClient shows the dialog once the page is laid out, and closing
 * the dialog closes the screen.
 */
public class OpenSourceLicenseActivity extends Activity
{
	/**
	 * Asset URL of the licence page, handed to the worker thread to read.
	 */
	static final String LICENSE_URL = "file:///android_asset/licenses.html";

	/**
	 * Set in onCreate before the worker thread starts, so onDestroy and showUnavailable can use it
	 * without a null check.
	 */
	Dialog loadingDialog = null;
	/**
	 * Stays null until showLicense runs; onDestroy checks for that before touching it.
	 */
	Dialog licenseDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.opensource_license_loading));
		// Not cancelable, so the user cannot close it with back while the text is still being
		// read.
		progress.setCancelable(false);
		progress.show();
		loadingDialog = progress;

		// The thread is neither kept nor joined; once started, its result goes only to the
		// OpenSourceLicenseHandler built here.
		new Thread(new TextLoadTask(this, LICENSE_URL, new OpenSourceLicenseHandler(this))).start();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissing on destroy keeps a dialog from staying attached to a window that is going
		// away.
		if (loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		if (licenseDialog != null && licenseDialog.isShowing())
		{
			licenseDialog.dismiss();
		}
	}

	/**
	 * The dialog is shown by OpenSourceLicenseWebClient when the page has loaded.
	 */
	void showLicense(String text)
	{
		// The WebView is built in code and becomes the dialog's content; the dialog is only
		// created here, not shown.
		WebView webView = new WebView(this);
		licenseDialog = new AlertDialog.Builder(this).setTitle(R.string.opensource_license_title).setView(webView).create();
		licenseDialog.setOnDismissListener(new OpenSourceLicenseDismissListener(this));
		webView.setWebViewClient(new OpenSourceLicenseWebClient(this));
		// With a null base URL the text is loaded as plain data, so relative links in it do not
		// resolve against the asset folder.
		webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
	}

	void showUnavailable()
	{
		loadingDialog.dismiss();
		Toast.makeText(this, R.string.opensource_license_unavailable, Toast.LENGTH_LONG).show();
		// The screen closes right after the toast; the toast is not tied to the activity and stays
		// up after finish.
		finish();
	}
}
