package com.qualanor.airbuddy.analytics;

import com.crashlytics.android.Crashlytics;

/**
 * 
 * Forwards failures to the error reporting library; the message is not used.
 * 
 */
public class ErrorReporter {
    /**
     * ex goes straight to Crashlytics.logException with no null check here.
     */
    public static void reportError(Throwable ex, String message) {
    	Crashlytics.logException(ex);
    }

}
