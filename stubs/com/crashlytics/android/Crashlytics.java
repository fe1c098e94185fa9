/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-reporting kit. The SDK
 * is not served by any registry; this stand-in reports nothing: keys and caught exceptions only go
 * to logcat.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "caught", throwable);
    }
}
