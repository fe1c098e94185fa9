/*
 * Handles media player errors for the video activity in two tiers. When the current URI is https
 * and the player has not completed, it rewrites the URI to http and restarts playback instead of
 * giving up. Otherwise it picks a toast by URI scheme or error code, reports the error to
 * analytics with the start mark and current position, stops playback, and finishes the activity if
 * it is inactive. It always returns true, so the framework treats the error as consumed.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.log.DebugLog;

class VideoErrorListener implements MediaPlayer.OnErrorListener {
	final VideoPlayerActivity activity;

	VideoErrorListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Logs the text (null) when no URI is set, so the log lines never dereference a missing
		// URI.
		String uri = (activity.mediaUri == null)?"(null)":activity.mediaUri.toString();
		DebugLog.logFiltered( "VideoPlayerActivity", "onError: URI: " + uri );
		DebugLog.logFiltered( "VideoPlayerActivity", "onError: what: " + what + " extra: " + extra );

		boolean handled = false;
		// After a rewrite the scheme is http, so a second error on the same stream skips this
		// branch and falls through to the toast path; the fallback is tried at most once per URI.
		if( activity.player != null &&
			activity.player.completed == false &&
			activity.mediaUri != null &&
			activity.mediaUri.getScheme() != null &&
			activity.mediaUri.getScheme().equalsIgnoreCase("https") )
		{
			handled = true;

			// Switch to http.
			String httpUrl = activity.mediaUri.toString().replaceAll("(?i)https://", "http://");
			activity.mediaUri = Uri.parse(httpUrl);

			// Now, retry playing.
			activity.startPlayback();
		}

		if( handled == false ) {
			if( activity.mediaUri != null &&
				activity.mediaUri.getScheme() != null &&
				activity.mediaUri.getScheme().equalsIgnoreCase("nfhls") )
			{
				// Netflix URL detected ...
				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.netflix_uri_not_supported_yet), Toast.LENGTH_LONG ).show();
				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.netflix_uri_not_supported_yet), Toast.LENGTH_LONG ).show();
			}
			else if( activity.mediaUri != null &&
					 activity.mediaUri.getScheme() != null &&
					 activity.mediaUri.getScheme().equalsIgnoreCase("mlhls") )
			{
				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.mlhls_uri_not_supported_yet), Toast.LENGTH_LONG ).show();
				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.mlhls_uri_not_supported_yet), Toast.LENGTH_LONG ).show();
			}
			else if( what == -38 &&
					extra == 0 )
			{
				activity.markWorkaroundDone();

				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.playback_workaround_2020_msg), Toast.LENGTH_LONG ).show();
				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.playback_workaround_2020_msg), Toast.LENGTH_LONG ).show();
			}
			else {
				Toast.makeText( VideoPlayerActivity.instance, activity.getString(R.string.error_playback_failed), Toast.LENGTH_LONG ).show();
			}

			// The position is read from mp while it still exists, before stopPlayback below.
			AnalyticsTracker.trackMediaPlayerError(activity.mediaUri, activity.startTimeMark, mp.getCurrentPosition(), what, extra);

			activity.stopPlayback();
			activity.finishIfInactive();
		}

    	return true;
	}
}
