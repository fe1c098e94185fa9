/*
 * Keeps the URL it was started with in currentUrl and holds the blockUrls switch for its web
 * client. buildMailIntent is static and needs only a context, so it can be called without an
 * instance.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the HTML page named by the "url" extra (help and FAQ from the assets, see NetworkUtils).
 * ShowHtmlWebViewClient keeps this page and file: links in the view and hands mail and web links
 * to other apps.
 */
public class ShowHtmlWebViewActivity extends Activity
{
	/**
	 * Null when the starting intent has no url extra.
	 */
	String currentUrl = null;
	/**
	 * When true, links other than this page and file: links are ignored. Help and FAQ leave it off.
	 */
	boolean blockUrls = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		currentUrl = getIntent().getStringExtra("url");

		// The view is built in code rather than inflated from a layout, and it is the whole
		// content of the screen.
		WebView webView = new WebView(this);
		webView.setWebViewClient(new ShowHtmlWebViewClient(this));
		setContentView(webView);
		webView.loadUrl(currentUrl);
	}

	/**
	 * A chooser of mail apps for a mailto: link; cc may be null.
	 */
	static Intent buildMailIntent(Context context, String to, String subject, String body, String cc)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		// Recipient and cc go in as one-element arrays, because these extras take String[].
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (cc != null)
		{
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		// The chooser intent is returned unstarted, with a title taken from resources, for the
		// caller to launch.
		return Intent.createChooser(intent, context.getString(R.string.select_email_client));
	}
}
