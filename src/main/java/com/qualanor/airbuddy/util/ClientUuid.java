/*
 * Hands out one random UUID per install, kept in the default shared preferences under
 * "client_uuid" and held in a static field after the first lookup.
 */
package com.qualanor.airbuddy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class ClientUuid {
    // In-memory cache of the stored client UUID
    private static String cachedUuid = null;

    /**
     * Synchronized so two first callers cannot each generate and store a different UUID.
     */
    public static synchronized String getClientUuid(Context context) {
        if (null == cachedUuid) {
            cachedUuid = readStoredUuid(context);
            if (null == cachedUuid) {
                storeNewUuid(context);
                // Reads back what was committed, so the cache holds what preferences return.
                cachedUuid = readStoredUuid(context);
            }
        }
        return cachedUuid;
    }

    private static String readStoredUuid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("client_uuid", null);
    }

    private static void storeNewUuid(Context context) {
        final String uuid = UUID.randomUUID().toString();
        // commit writes synchronously, so the value can be read back at once.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("client_uuid", uuid)
            .commit();
    }
}
