/*
 * Finds when a package was installed, preferring the platform's first-install time and falling
 * back to the APK file's last-modified time; null when neither can be read.
 */
package com.qualanor.airbuddy.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Date;

public class InstallDateResolver {

    public static Date getInstallDate(PackageManager packageManager, String packageName) {
        // Both lookups run before firstNonNull is called, so the APK file is checked even when the
        // first-install time is found.
        return firstNonNull(getFirstInstallTime(packageManager, packageName), getApkModifiedDate(packageManager, packageName));

    }

    /**
     * Null when the package is unknown or its APK file does not exist.
     */
    private static Date getApkModifiedDate(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            File apkFile = new File(info.sourceDir);
            return apkFile.exists() ? new Date(apkFile.lastModified()) : null;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private static Date getFirstInstallTime(PackageManager packageManager, String packageName) {
        Date date = null;
        try {
            // Any failure here, including the field being absent, leaves date null so the APK
            // fallback is used.
            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
            // read reflectively, the field may be missing on older platforms
            date = new Date(PackageInfo.class.getField("firstInstallTime").getLong(pi));
        } catch (PackageManager.NameNotFoundException exception) {
        } catch (IllegalArgumentException | NoSuchFieldException | IllegalAccessException | SecurityException e) {
        }
        return date;
    }

    /**
     * Returns the first non-null value in argument order, or null if all are null.
     */
    private static Date firstNonNull(Date... values) {
        for (Date value : values) {
            if (value != null) return value;
        }
        return null;
    }
}
