/*
 * Runs integrity checks on the installed app, comparing the signing certificate's hash, the
 * debuggable flag and the CRC of classes.dex in the package file against expected values. The
 * enforcing field decides what a check reports on a mismatch or error; the debugger check ignores
 * it.
 */
package com.qualanor.airbuddy.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.qualanor.airbuddy.R;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TamperDetector {
    private int expectedSignatureHash = 0;
    // when true, the signature, debuggable and dex checks report no tampering
    private boolean enforcing = true;
    private Context context;

    public TamperDetector(Context context) {
        this.context = context;
    }

    public boolean isSignatureValid() {
        try {
            // Only the first signature's hashCode is compared.
            if (context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode() == expectedSignatureHash)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached on a hash mismatch or a missing package, so the result then equals enforcing.
        return enforcing;
    }

    public boolean isSignatureTampered() {
        return !isSignatureValid();
    }

    public boolean isDebuggable() {
        // A debuggable build reports !enforcing; a non-debuggable one always reports false.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ?
                !enforcing : false;
    }

    public boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected();
    }

    public boolean isDexModified() {
        // The expected CRC comes from a string resource and must parse as a long, or
        // NumberFormatException is thrown before the try.
        long expectedCrc = Long.parseLong(
                context.getString(R.string.classes_dex_crc));
        try {

            ZipEntry dex = new ZipFile(context.getPackageCodePath()).getEntry("classes.dex");
            // A missing entry or a CRC mismatch reports !enforcing; a match always reports false.
            return (dex != null && dex.getCrc() == expectedCrc) ?
                    false : !enforcing;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable package file also reports !enforcing.
        return !enforcing;
    }
}
