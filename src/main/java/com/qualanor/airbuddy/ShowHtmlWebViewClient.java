/*
 * Decides which links stay inside the activity's web view. The current page and file URLs load
 * there, and everything else is blocked when blockUrls is set. Otherwise, mailto links open a mail
 * intent built from their parts, and any other link opens an external viewer. Returning false lets
 * the web view load the URL, and true stops it.
 */
package com.qualanor.airbuddy;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ShowHtmlWebViewClient extends WebViewClient {
    final ShowHtmlWebViewActivity activity;
    ShowHtmlWebViewClient(ShowHtmlWebViewActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contentEquals (activity.currentUrl)) {
            return false; // load it
        }
        
        // Local file urls are loaded in the web view
        if (url.startsWith ("file://")) {
            return false;
        }

        if (activity.blockUrls) {
            return true; // block navigation
        }

        if (url.startsWith ("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent i = ShowHtmlWebViewActivity.buildMailIntent(
                    activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            activity.startActivity (i);
            // After the mail app is launched, the web view reloads its current page.
            view.reload();
            return true;
        } else {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
    
            Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
            activity.startActivity (i);
            return true;
        }
    }
}
