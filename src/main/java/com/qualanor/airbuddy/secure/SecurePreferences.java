package com.qualanor.airbuddy.secure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences whose values are stored encrypted through StringObfuscator, each under its own
 * key name. Holds the upgrade licence state (app.upg.full.*).
 */
public class SecurePreferences {
    private static final String PREFS_NAME = "secure_prefs";

    private final SharedPreferences prefs;
    private final StringObfuscator obfuscator;

    public SecurePreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        obfuscator = new StringObfuscator(context);
    }

    /**
     * Returns def when the key is missing or its value cannot be decrypted.
     */
    public String getValue(String key, String def) {
        // The preference key is also the encryption key name, so a value copied under another key
        // no longer decrypts and reads as def.
        String value = obfuscator.decryptValue(key, prefs.getString(key, null));
        return value == null ? def : value;
    }

    public SharedPreferences.Editor putValues(String key, String value) {
        // Nothing is saved until the caller commits or applies the returned editor.
        return prefs.edit().putString(key, obfuscator.encryptValue(key, value));
    }

    public SharedPreferences.Editor removeValues(String key) {
        // Removal needs no decryption, but, like putValues, it takes effect only when the editor
        // is committed or applied.
        return prefs.edit().remove(key);
    }
}
