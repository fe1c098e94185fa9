/*
 * Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.GoogleAnalytics),
 * which is not served by any registry. Hands out trackers that keep their fields and send nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private final Logger logger = new Logger();

    /**
     * The context is ignored here, while the SDK keeps it to set itself up.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, logger);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setDryRun(boolean dryRun) {
        logger.verbose("dry run: " + dryRun + " (this stand-in never sends)");
    }

    public Logger getLogger() {
        return logger;
    }
}
