/*
 * Tests MainActivity as the startup router. On start it stores a device name, starts
 * AirPlayService unless the user stopped it, and opens the home screen or the remote control,
 * unless the demo dialog or the xbmc-settings dialog must be answered first. The demo interval is
 * measured from the package's firstInstallTime. setUp puts that one hour back, which shows no demo
 * dialog, and the tests move it to seven hours to go past the six-hour interval. Preferences
 * persist between start() calls within a test, so a second start sees what the first one recorded.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.qualanor.airbuddy.airplay.AirPlayService;
import com.qualanor.airbuddy.upgrade.UpgradeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The startup router, with its demo interval and the XBMC dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainRouterTest {
    /**
     * Milliseconds in an hour. For example, 7 * HOUR = 25,200,000 ms back from now.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Static, so it is set here rather than inherited from another test.
        UpgradeManager.setIabInProgress(false);
        installedHoursAgo(1);
    }

    private void installedHoursAgo(long hours) {
        // Edits the package info that the package manager hands to the app, which is where the
        // router reads its install time.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - hours * HOUR;
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work the router posted during setup, so its dialogs and started activities
        // exist before the test asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void namesDeviceStartsServerAndOpensHomeOrRemote() {
        MainActivity activity = start();
        // With no stored name, the router saves the device model as device_name.
        assertEquals(Build.MODEL, prefs.getString("device_name", null));
        assertEquals(AirPlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SelectActionActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        // commit writes synchronously, so the next start sees both flags.
        // remote_as_default_launcher routes to the remote control, and user_stopped_server
        // suppresses the service start.
        prefs.edit().putBoolean("remote_as_default_launcher", true).putBoolean("user_stopped_server", true).commit();
        activity = start();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(RemoteControlActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void demoDialogComesOncePerSixHours() {
        // Seven hours since install is past the six-hour interval, so the demo dialog holds the
        // router until it is answered.
        installedHoursAgo(7);
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.demo_mode_popup_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        LicenseFlowTest.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SelectActionActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        // The reset makes a null latest dialog prove that the second start showed none. Coming
        // right after the first dialog, that start goes straight to the home screen.
        ShadowAlertDialog.reset();
        activity = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SelectActionActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void demoDialogBuyNowOpensUpgrade() {
        installedHoursAgo(7);
        MainActivity activity = start();
        LicenseFlowTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(BuyUpgradeFullVersionActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void xbmcDialogShowsUntilConfirmed() {
        // Installing a package with this name is what makes the router show the settings dialog.
        PackageInfo xbmc = new PackageInfo();
        xbmc.packageName = "org.xbmc.xbmc";
        shadowOf(app.getPackageManager()).installPackage(xbmc);

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.xbmc_settings_check_popup_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.xbmc_installed)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The negative button records xbmc_settings_check_msg as true and carries on to the home
        // screen. Because of that flag, the later start shows no dialog.
        LicenseFlowTest.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("xbmc_settings_check_msg", false));
        assertEquals(SelectActionActivity.class.getName(), nextStarted(activity));

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
