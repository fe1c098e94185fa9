/*
 * Checks the app-launcher screen. Its button opens a dialog listing the installed packages it
 * knows as sources plus a show-all entry, and a pick launches that package in a new task. Packages
 * are registered with Robolectric's package manager so that they resolve as launcher activities.
 * The second test destroys the screen while the background load runs and checks that its progress
 * dialog goes away.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.qualanor.airbuddy.airplay.ReceiverClient;
import com.qualanor.airbuddy.util.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The known source apps that are installed, then all launcher apps, and the chosen one launched. */
@RunWith(RobolectricTestRunner.class)
public class SendFromOtherAppsTest {

    /**
     * Registers a package and one activity with a MAIN, LAUNCHER and DEFAULT filter, so both
     * launcher queries and launch intents resolve it. The label comes from nonLocalizedLabel, so
     * no string resource is needed.
     */
    static void install(String pkg, String activity, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = activity;
        main.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        pm.addOrUpdateActivity(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity), filter);
    }

    /**
     * Runs queued main-thread work first, then reads the list from the latest alert dialog. The
     * result is null while that dialog has no such list, which the wait below relies on.
     */
    static ListView shownList() {
        AppHost.idle();
        return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_app_view);
    }

    /**
     * Checks only the package and, by masking, the NEW_TASK bit, so other flags on the intent do
     * not matter.
     */
    static void assertLaunched(String pkg) {
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pkg, launched.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void knownSourcesThenAllAppsAndTheChoiceLaunched() throws Exception {
        // Of the two packages only the first is among the known sources; the notes app appears
        // only in the full list.
        install("com.google.android.youtube", "com.google.android.youtube.Home", "YouTube");
        install("org.example.notes", "org.example.notes.Main", "Notes");
        SendFromOtherAppsActivity screen = Robolectric.buildActivity(SendFromOtherAppsActivity.class).setup().get();

        screen.findViewById(R.id.btn_launch_app).performClick();
        ListView known = shownList();
        // One known source installed plus the show-all entry gives 2.
        assertEquals(2, known.getCount());
        assertEquals("YouTube", ((AppEntry) known.getItemAtPosition(0)).label.toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.show_all_apps), ((AppEntry) known.getItemAtPosition(1)).label.toString());
        known.performItemClick(null, 0, 0);
        assertLaunched("com.google.android.youtube");

        screen.findViewById(R.id.btn_launch_app).performClick();
        // Position 1 is the show-all entry.
        shownList().performItemClick(null, 1, 1);
        // "Show all" loads the launcher apps in the background, behind a progress dialog.
        ReceiverClient.waitFor("all apps", () -> shownList() != null && shownList() != known);
        ListView all = shownList();
        // Both registered launcher apps appear, with the notes app at position 0.
        assertEquals(2, all.getCount());
        assertEquals("Notes", ((AppEntry) all.getItemAtPosition(0)).label.toString());
        all.performItemClick(null, 0, 0);
        assertLaunched("org.example.notes");
    }

    @Test
    public void closingTheScreenDuringTheLoadTakesItsProgressAway() throws Exception {
        ActivityController<SendFromOtherAppsActivity> screen = Robolectric.buildActivity(SendFromOtherAppsActivity.class).setup();
        // Starts the background load directly, which shows the progress dialog read on the next
        // line.
        screen.get().loadApps();
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.destroy();
        // loadTask is cleared when the load ends, so waiting on it makes the dialog check run
        // after the task's cleanup.
        ReceiverClient.waitFor("the load's end", () -> screen.get().loadTask == null);
        assertFalse(progress.isShowing());
    }
}
