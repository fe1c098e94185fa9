package com.qualanor.airbuddy.analytics;

import com.b.a.h;

/**
 * 
 * Forwards failures to the error reporting library; the message is not used.
 * 
 */
public class ErrorReporter {
    /**
     * ex goes straight to h.a with no null check here.
     */
    public static void reportError(Throwable ex, String message) {
    	h.a(ex);
    }

}
