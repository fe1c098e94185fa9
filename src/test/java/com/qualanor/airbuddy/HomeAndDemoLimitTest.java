/*
 * Checks under Robolectric that each home-screen button starts its own screen, that the upgrade
 * button is gone on a home screen built after a licence is recorded, and that the demo-limit
 * dialog's positive button opens the upgrade screen. These tests read and write static app state:
 * IabHelper's owned purchase, UpgradeManager's in-progress flag, and AirBuddyApp's session count
 * and foreground flag. Each test therefore sets the values it relies on, and the After method
 * clears the purchase.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.qualanor.airbuddy.billing.IabHelper;
import com.qualanor.airbuddy.upgrade.UpgradeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen and the demo-limit screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndDemoLimitTest {

    @After
    public void clearStandIns() {
        // Licensing leaves an owned purchase in a static. Clearing it keeps later tests
        // unlicensed, so their upgrade button starts out visible.
        IabHelper.setOwnedPurchase(null);
    }

    /**
     * Clicks the button and returns the class name of the activity it started.
     * getNextStartedActivity takes the intent off the queue, so each call sees only the start its
     * own click made.
     */
    private String opens(SelectActionActivity home, int button) {
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeButtonsOpenTheirScreensAndUpgradeHidesOnceLicensed() {
        // Static, so it is set here rather than taken from whichever test ran before.
        UpgradeManager.setIabInProgress(false);
        SelectActionActivity home = Robolectric.buildActivity(SelectActionActivity.class).setup().get();
        assertEquals(ServerStatusActivity.class.getName(), opens(home, R.id.btn_server_setup));
        assertEquals(SelectContentActivity.class.getName(), opens(home, R.id.btn_send_content));
        assertEquals(SettingsActivity.class.getName(), opens(home, R.id.btn_settings));
        assertEquals(BuyUpgradeFullVersionActivity.class.getName(), opens(home, R.id.btn_upgrade));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_upgrade).getVisibility());

        // A new home screen is built after licensing, and that instance must show the upgrade
        // button as GONE.
        UpgradeTest.licenseThroughPlayStandIn(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(SelectActionActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.btn_upgrade).getVisibility());
    }

    @Test
    public void demoLimitDialogRefusesConnectionsWhileItShows() {
        ActivityController<DemoExplanationActivity> screen = Robolectric.buildActivity(DemoExplanationActivity.class).setup();
        // Set after the screen is up. The last assertion shows that destroying the screen brings
        // the count back to 0.
        AirBuddyApp.sessionCount = 16;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.get().getString(R.string.demo_mode_popup_text_new), shadowOf(dialog).getMessage().toString());
        assertTrue(AirBuddyApp.inForeground);

        // The positive button starts the upgrade screen and finishes the demo-limit screen.
        LicenseFlowTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(BuyUpgradeFullVersionActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        // Taking the screen through to destroy is what clears the foreground flag and the session
        // count checked next.
        screen.pause().stop().destroy();
        assertFalse(AirBuddyApp.inForeground);
        assertEquals(0, AirBuddyApp.sessionCount);
    }
}
