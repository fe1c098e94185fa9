/*
 * Static accessors for two independent preference entries, read and written on every call with no
 * caching, so callers always get the stored value.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The AirPlay/AirTunes password and whether it is required, kept in the default preferences. The
 * "required" flag lives under use_airplay_password, whose change listener in the settings screen
 * republishes the mDNS records.
 */
public class AirPlayPasswordPrefs {

    static final String KEY_REQUIRED = "use_airplay_password";
    static final String KEY_PASSWORD = "airplay_password";

    public static boolean isPasswordRequired(Context context) {
        // An unset entry reads as false, so a fresh install requires no password.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUIRED, false);
    }

    public static String getPassword(Context context) {
        // Null until a password has been saved; the required flag can be true while this is still
        // null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PASSWORD, null);
    }

    public static void setPasswordRequired(Context context, boolean required) {
        // commit writes synchronously before returning, so a read right after this call sees the
        // new value; its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_REQUIRED, required).commit();
    }

    public static void setPassword(Context context, String password) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PASSWORD, password).commit();
    }
}
