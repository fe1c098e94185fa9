package com.qualanor.airbuddy.upgrade;

import android.content.Context;
import android.provider.Settings;

import com.google.android.a.a.a_2;
import com.google.android.a.a.i;
import com.google.android.a.a.m;
import com.google.android.a.a.t;

public class LicenseChecker {
    // Generate 20 random bytes, and put them here.
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    m callback;
    Context context;
    private a_2 obfuscator;
    private i policyChecker;
    private String androidId;
    private Boolean checkEnabled;

    public void setCheckEnabled(Boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public String getPublicKey(Context context) {
        return context.getPackageName().contains(".lite") ? //lite build uses its own license key
                "LITE_LICENSE_PUBLIC_KEY_PLACEHOLDER" :
                "LICENSE_PUBLIC_KEY_PLACEHOLDER";
    }

    public void init(Context context, m callback) {
        this.callback = callback;
        this.context = context;
        androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        obfuscator = new a_2(
                salt,
                context.getPackageName(), androidId);
        t policy = new t(
                context,
                obfuscator);
        policyChecker = new i(context, policy, getPublicKey(context));
        policyChecker.a(callback);
    }

    public void checkLicense() {
        policyChecker.a();
    }
}
