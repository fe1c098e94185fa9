/*
 * Drives the launcher's licence check, the not-licensed screen and its tamper checks, with
 * licensing refusing. press is shared with the other test classes: dialog clicks are delivered
 * through the main looper, so it idles the looper before any assertion runs. Before each test the
 * tamper flag is cleared and the app package is given a one-entry signature array, so the tamper
 * checks always read the same signature. The AttachedDebugger shadow makes Debug report a
 * connected debugger, and only the test that expects tampering uses it.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Debug;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's licence check and the not-licensed screen, with the licensing stand-in refusing. */
@RunWith(RobolectricTestRunner.class)
public class LicenseFlowTest {

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without this idle, the click handler has not run yet, so no activity would have started
        // and nothing would be finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void reset() {
        // The flag is static. A test that trips tampering would otherwise leave it set for the
        // tests after it.
        AirBuddyApp.setTampered(false);
        Application app = RuntimeEnvironment.getApplication();
        // Writes straight into the package info that the package manager returns, so code that
        // reads the app's signatures finds exactly one entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
    }

    @Test
    public void launcherRefusesAndItsDialogOpensStoreOrFinishes() throws Exception {
        // The cast holds only while the launch target is LicenseCheckActivity. With licensing
        // refusing, the launcher stays open and shows the not-licensed dialog.
        LicenseCheckActivity activity = (LicenseCheckActivity) AppHost.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_not_licensed_popup_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.app_not_licensed_popup_text), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.app_not_licensed_popup_ok),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The positive button opens the store's details page for this package and keeps the
        // activity open, so the negative button can still be pressed afterwards on the same
        // dialog.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertFalse(activity.isFinishing());

        // The negative button finishes the launcher and leaves the app in demo mode.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(AirBuddyApp.isDemoMode());
    }

    @Test
    public void licenceErrorDialogFinishesAndAllowGoesOn() {
        LicenseCheckActivity activity = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        // Sends an application error straight into the callback. The resulting dialog appears only
        // after the main looper is idled.
        new LicenseCallback(activity).applicationError(3);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.license_check_error_popup_title), shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        LicenseCheckActivity allowed = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        // An allow result moves on to MainActivity and finishes the check screen.
        new LicenseCallback(allowed).allow(0x100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(allowed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(allowed.isFinishing());
    }

    @Test
    public void verifyRunsTamperChecksThenLicenceCheckWhoseRefusalGivesButtonsBackAndOpensTheStore() {
        AppNotLicensedActivity activity = Robolectric.buildActivity(AppNotLicensedActivity.class).setup().get();
        // The tamper checks run during the click itself, so the flag can be read at once. The
        // licence check then shows a progress dialog and disables both buttons until its answer
        // arrives.
        activity.findViewById(R.id.button_verify_license).performClick();
        assertFalse(AirBuddyApp.tampered);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(activity.buyButton.isEnabled());
        assertFalse(activity.verifyButton.isEnabled());

        // Idling delivers the refusal. It hides the progress dialog, enables both buttons again
        // and opens the store page.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(activity.buyButton.isEnabled());
        assertTrue(activity.verifyButton.isEnabled());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
    }

    @Test
    @Config(shadows = LicenseFlowTest.AttachedDebugger.class)
    public void tamperingStopsBeforeLicenceCheckAndKeepsDemoMode() {
        AppNotLicensedActivity activity = Robolectric.buildActivity(AppNotLicensedActivity.class).setup().get();
        // The buy button runs the same checks. Here the debugger check hits, so the licence check
        // never starts.
        activity.findViewById(R.id.button_buy_license).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AirBuddyApp.tampered);
        assertTrue(AirBuddyApp.isDemoMode());
        // No dialog at all means no progress dialog was shown, so the flow stopped before the
        // licence check.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.buyButton.isEnabled());
    }

    /** A debugger attached: the third tamper check hits. */
    @Implements(Debug.class)
    public static class AttachedDebugger {
        @Implementation
        protected static boolean isDebuggerConnected() {
            return true;
        }
    }
}
