/*
 * Static logger with two outputs. log always prints to logcat, and then appends a timestamped line
 * to a file in the app's files directory, but only while the in-memory switch is on and init has
 * supplied a context. init loads the switch from preferences, setDebugEnabled changes it in memory
 * and saves it, and every entry point funnels into the synchronized log method.
 */
package com.qualanor.airbuddy.log;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's debug log. While debugging is switched on (five taps on the MAC address in About),
 * lines go to logcat and are appended to the file at getLogPath(), which UploadLogActivity sends.
 * The switch is kept in the default preferences, so it survives a restart; switching it off
 * keeps the file for the upload. All methods may be called from any thread.
 */
public class DebugLog {
    private static final String PREF_DEBUG_ENABLED = "debug_log_enabled";
    private static final String LOG_FILE_NAME = "debug_log.txt";

    private static Context context = null;
    /**
     * In-memory copy of the saved switch; log checks this field, not the preference itself.
     */
    private static boolean debugEnabled = false;

    /**
     * Called once from AirBuddyApp.onCreate; reads the saved switch.
     */
    public static synchronized void init(Context ctx) {
        context = ctx;
        debugEnabled = readDebugPreference(ctx);
    }

    public static synchronized boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Saves the switch as well, so it needs init to have run.
     */
    public static synchronized void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        if (context != null) {
            // commit writes synchronously, so the switch is stored when this returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_DEBUG_ENABLED, enabled).commit();
        }
    }

    public static boolean readDebugPreference(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_DEBUG_ENABLED, false);
    }

    /**
     * Null before init.
     */
    public static synchronized String getLogPath() {
        return context == null ? null : new File(context.getFilesDir(), LOG_FILE_NAME).getPath();
    }

    /**
     * Logged only while debugging is on.
     */
    public static void logFiltered(String tag, String message) {
        // Checked here as well as inside log, so with debugging off these messages skip logcat
        // too.
        if (isDebugEnabled()) {
            log(Log.DEBUG, tag, message);
        }
    }

    /**
     * Always goes to logcat; to the file only while debugging is on.
     */
    public static void printDebug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    /**
     * Like printDebug, for messages that may be null.
     */
    public static void printDebugSafe(String tag, String message) {
        // String.valueOf turns a null tag or message into the text null, so neither reaches logcat
        // as null.
        log(Log.DEBUG, String.valueOf(tag), String.valueOf(message));
    }

    /**
     * Always goes to logcat at error level; to the file only while debugging is on.
     */
    public static void printError(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * Synchronized on the class, like getLogPath, so lines from different threads are written one
     * at a time and never interleave in the file.
     */
    private static synchronized void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
        String path = getLogPath();
        if (!debugEnabled || path == null) {
            return;
        }
        // A new formatter is built on each call; it uses the device's default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // true opens the file in append mode and creates it if it is missing; the file is
            // opened and closed again for every line.
            writer = new FileWriter(path, true);
            writer.write(time + " " + (priority == Log.ERROR ? "E/" : "D/") + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Write and close failures go only to logcat, so logging never throws an IOException
            // to its caller.
            Log.e("DebugLog", "cannot write " + path, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("DebugLog", "cannot close " + path, e);
                }
            }
        }
    }
}
