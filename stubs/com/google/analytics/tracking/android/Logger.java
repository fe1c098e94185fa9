/*
 * Stand-in for Google Analytics SDK v3's Logger (com.google.analytics.tracking.android.Logger):
 * writes the hits that trackers would send to logcat at or above its level.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    private LogLevel level = LogLevel.INFO;

    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    void verbose(String message) {
        // Prints only at VERBOSE, so the default INFO level drops every message.
        if (level == LogLevel.VERBOSE) {
            Log.v("GAV3", message);
        }
    }
}
