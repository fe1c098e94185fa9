/*
 * Handles MediaPlayer errors for VideoPlayerActivity. It logs the URI and error codes, then either
 * retries an https stream as http, or picks a message for the failing case, reports the error to
 * AnalyticsTracker, stops playback and lets the activity finish if inactive. Returning true tells
 * MediaPlayer the error was handled, so the completion listener is not called for it.
 */
package com.qualanor.airbuddy;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.log.DebugLog;

/**
 * Invoked when the video fails to play normally.
 */
class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
	final VideoPlayerActivity activity;

	MediaPlayerErrorListener(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The URI may be null here, so it is logged as "(null)"; every later branch checks for
		// null the same way before reading the scheme.
		DebugLog.logFiltered("MediaPlayerActivity", "onError: URI: " + (activity.mediaUri == null ? "(null)" : activity.mediaUri.toString())); 
		
		DebugLog.logFiltered("MediaPlayerActivity", "onError: what: " + what + " extra: " + extra);
		// Retry needs a player that has not completed and a URI whose scheme is https in any case;
		// since the retry rewrites the URI to http, a second failure no longer matches and falls
		// through to the error branch instead of looping.
		if ((activity.player != null) && (!activity.player.completed)
				&& (activity.mediaUri != null) && (activity.mediaUri.getScheme() != null) && (activity.mediaUri.getScheme().equalsIgnoreCase("https"))){
			// retry the stream over plain http
			String redirectedUri = activity.mediaUri.toString().replaceAll("(?i)https://", "http://");
			activity.mediaUri = Uri.parse(redirectedUri);
			activity.startPlayback();
		} else {
			// Scheme checks use equalsIgnoreCase, so nfhls and NFHLS both match; each unsupported
			// scheme shows its own resource string.
			if ((activity.mediaUri != null) && (activity.mediaUri.getScheme() != null) && (activity.mediaUri.getScheme().equalsIgnoreCase("nfhls"))) {
				// NF HLS streams are not supported.
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.netflix_uri_not_supported_yet), Toast.LENGTH_LONG).show();
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.netflix_uri_not_supported_yet), Toast.LENGTH_LONG).show();
			} else if ((activity.mediaUri != null) && (activity.mediaUri.getScheme() != null) && (activity.mediaUri.getScheme().equalsIgnoreCase("mlhls"))) {
				// ML HLS streams are not supported.
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.mlhls_uri_not_supported_yet), Toast.LENGTH_LONG).show();
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.mlhls_uri_not_supported_yet), Toast.LENGTH_LONG).show();
			} else if (what == -38 && extra == 0) {
				// enable the playback workaround and tell the user about it
				activity.markWorkaroundDone();
				// For what -38 with extra 0, the activity records the workaround through
				// markWorkaroundDone before the message is shown.
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.playback_workaround_2020_msg), Toast.LENGTH_LONG).show();
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.playback_workaround_2020_msg), Toast.LENGTH_LONG).show();		
			} else {
				// Any other failure gets the generic playback-failed message.
				Toast.makeText(VideoPlayerActivity.instance, activity.getString(R.string.error_playback_failed), Toast.LENGTH_LONG).show();
			}
			// Every non-retry path reports the URI, start mark, current position and both error
			// codes; this happens before stopPlayback, so the position is read from mp before
			// playback is stopped.
			AnalyticsTracker.trackMediaPlayerError(activity.mediaUri, activity.startTimeMark, mp.getCurrentPosition(), what, extra);
			activity.stopPlayback();

			// Runs after stopPlayback, so the activity decides on finishing only once playback has
			// been stopped.
			activity.finishIfInactive();
		}
		return true;
	}

}
