/*
 * Sends Google Analytics events through one static tracker, for the players, the HTTP server,
 * license changes and playback statistics. initialize must run before any track method, because
 * every track method calls send on the tracker field, which stays null until then. Each event uses
 * a fixed category for its area and sets its numeric value to 0. Extra details go into the label
 * as pipe-separated key|value pairs.
 */
package com.qualanor.airbuddy.analytics;

import android.content.Context;
import android.net.Uri;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsTracker
{
	/**
	 * Shared by all static methods; initialize sets it, and each later call to initialize replaces
	 * both references.
	 */
	private static GoogleAnalytics analytics = null;
	private static Tracker tracker = null;
	public static final Logger.LogLevel logLevel = Logger.LogLevel.VERBOSE;
	
	public static void initialize(Context context)
	{
		analytics = GoogleAnalytics.getInstance(context);
	    tracker = analytics.getTracker("UA-XXXXXXXX-X");
	    // Dry run is off, so hits are dispatched. The logger is limited to errors here,
	    // independent of the logLevel constant.
	    analytics.setDryRun(false);
	    analytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);

	}
	
	public static Tracker getTracker()
	{
		return tracker;
	}

	public static void trackPhotoPlayer(Uri photoUri, String action)
	{
		String appName = "photoplayer";
		String category = appName;
		String label = "";
        // A null uri still gives the label "uri|(null)", so the event is sent either way.
        String uriInfo = (photoUri != null ? "uri|" + photoUri.toString() : "uri|(null)");
        label += uriInfo;
        long value = 0;
        tracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}
	
	public static void trackHttpServer(String action, String msg)
	{
		String appName = "httpserver";
		String category = appName;
		tracker.send(MapBuilder.createEvent(category, action, msg, Long.valueOf(0)).build());
	}
	
	public static void trackMusicPlayer(String action, String msg)
	{
		String appName = "musicplayer";
		String category = appName;
		tracker.send(MapBuilder.createEvent(category, action, msg, Long.valueOf(0)).build());
	}

	/**
	 * A null mediaUri leaves out the uri parts. Example label:
	 * "|uri_type|http|uri_content_ext|.mp4|start|0.0|current|1500|mp_what|1|mp_extra|-1004".
	 */
	public static void trackMediaPlayerError(Uri mediaUri, double startPositionMs, int positionMs, int errStatus, int errInt)
	{
		String appName = "mediaplayer";
		String category = appName;

        // describeUri returns "" for a null uri, so the label then starts directly with "|start|".
        String additionalInfo = describeUri(mediaUri);
        additionalInfo += "|start|" + Double.toString(startPositionMs);
        additionalInfo += "|current|" + Integer.toString(positionMs);
        additionalInfo += "|mp_what|" + Integer.toString(errStatus);
        additionalInfo += "|mp_extra|" + Integer.toString(errInt);
	        
        tracker.send(MapBuilder.createEvent(category, "media_playback_error", additionalInfo, Long.valueOf(0)).build());

	}
	
	public static void trackLicenseStatus(boolean wasLicensed, boolean licensed, String macAddress, String deviceInfo)
	{
		String appName = "LicenseStatus";
        String category = appName;
        // The booleans concatenate as text, e.g. "|current|false|new|true|mac|...|device|...".
        String additionalInfo = "|current|" + wasLicensed + "|new|" + licensed + "|mac|" + macAddress + "|device|" + deviceInfo;
        tracker.send(MapBuilder.createEvent(category, "status_change", additionalInfo, Long.valueOf(0)).build());

	}
	
	/**
	 * Builds the uri prefix of the media error label. The scheme and extension parts are each
	 * added only when non-null, so a uri with a scheme but no path segment gives just "|uri_type|"
	 * plus the scheme.
	 */
	private static String describeUri(Uri uri)
	{
		String description = "";
	    if (uri == null)
	    {
	    	return description;
	    }
	    
	    String uriType = uri.getScheme();
	    if (uriType != null)
	    {
	    	description += "|uri_type|" + uriType;
	    }
	    
	    String fileExt = getFileExtension(uri);
	    if (fileExt != null)
	    {
	    	description += "|uri_content_ext|" + fileExt;
	    }
	    
	    return description;
	}

	/**
	 * Returns the last path segment from its last dot, with the dot included: "clip.mp4" gives
	 * ".mp4". With no dot the whole segment comes back, so "stream" stays "stream", and null comes
	 * back when the uri has no path segment.
	 */
	private static String getFileExtension(Uri uri)
	{
		String fileExt = uri.getLastPathSegment();
	    if (fileExt != null)
	    {
	      int dotIndex = fileExt.lastIndexOf(".");
	      if (dotIndex != -1) {
	        fileExt = fileExt.substring(dotIndex);
	      }
	    }
	    return fileExt;
	}
	
	/**
	 * Sends a screen view named "Rate" by swapping the tracker's screen-name field "&cd" and then
	 * restoring the previous value, so later hits keep their earlier screen name.
	 */
	public static void trackRate()
	{
		String oldCategory = tracker.get("&cd");
        tracker.set("&cd", "Rate");
        tracker.send(MapBuilder.createAppView().build());
        tracker.set("&cd", oldCategory);
	}
	
	public static void trackMusicPlaybackStats(long playTimeMs, long packetsRecvd, long packetsMissed, long latePackets, long bufferOverruns, long bufferUnderruns, String playerType)
	{
		// Stats are sent only when at least one of the missed, late, overrun or underrun counts is
		// positive; a clean session sends nothing.
		if (!((packetsMissed > 0) || (latePackets > 0) || (bufferOverruns > 0) || (bufferUnderruns > 0)))
		{
			return;
		}
		String appName = "musicplayer";
		String category = appName;
		String label = "";

		label += "|playback_time|" + formatDuration(playTimeMs);
		label += "|playback_time_ms|" + Long.toString(playTimeMs);
		label += "|packets_total|" + Long.toString(packetsRecvd);
		label += "|packets_missed|" + Long.toString(packetsMissed);
		label += "|packets_late|" + Long.toString(latePackets);
		label += "|buffer_overrun|" + Long.toString(bufferOverruns);
		label += "|buffer_underrun|" + Long.toString(bufferUnderruns);
		label += "|player_type|" + playerType;

        long value = 0;
        tracker.send(MapBuilder.createEvent(category, "music_playback_stats", label, value).build());
	}

	/**
	 * Formats as DD:HH:MM:SS, each part zero-padded to two digits. For 90061000 ms: 1 day, 25 % 24
	 * = 1 hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second, giving "01:01:01:01". Days are not
	 * wrapped, so 100 days prints "100".
	 */
	private static String formatDuration(long ms)
	{
		
        long seconds = ms / 1000 % 60;
        long minutes = ms / (60 * 1000) % 60;
        long hours = ms / (60 * 60 * 1000) % 24;
        long days = ms / (24 * 60 * 60 * 1000);

		String formattedDuration = (String.format("%02d", days) + ":");
		formattedDuration += (String.format("%02d", hours) + ":");
        formattedDuration += (String.format("%02d", minutes) + ":");
        formattedDuration += (String.format("%02d", seconds));
		
		return formattedDuration;
	}

}
