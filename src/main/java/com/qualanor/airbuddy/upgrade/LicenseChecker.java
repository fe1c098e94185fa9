package com.qualanor.airbuddy.upgrade;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseChecker {
    // Generate 20 random bytes, and put them here.
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    LicenseCheckerCallback callback;
    Context context;
    private AESObfuscator obfuscator;
    private com.google.android.vending.licensing.LicenseChecker policyChecker;
    private String androidId;
    private Boolean checkEnabled;

    public void setCheckEnabled(Boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public String getPublicKey(Context context) {
        // Any package name containing .lite selects the lite key.
        return context.getPackageName().contains(".lite") ? //lite build uses its own license key
                "LITE_LICENSE_PUBLIC_KEY_PLACEHOLDER" :
                "LICENSE_PUBLIC_KEY_PLACEHOLDER";
    }

    public void init(Context context, LicenseCheckerCallback callback) {
        this.callback = callback;
        this.context = context;
        androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        obfuscator = new AESObfuscator(
                salt,
                context.getPackageName(), androidId);
        ServerManagedPolicy policy = new ServerManagedPolicy(
                context,
                obfuscator);
        policyChecker = new com.google.android.vending.licensing.LicenseChecker(context, policy, getPublicKey(context));
        // The check starts at once, so the callback may fire during this call or later.
        policyChecker.checkAccess(callback);
    }

    public void checkLicense() {
        policyChecker.onDestroy();
    }
}
