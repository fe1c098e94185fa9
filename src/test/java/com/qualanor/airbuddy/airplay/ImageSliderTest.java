/*
 * Runs the image slider over three photos in a temporary folder and watches what reaches the app's
 * own AirPlay receiver, started through ReceiverClient and saved as the target device. runUntil
 * advances the main looper in 100 ms steps, builds every SendContentActivity the slider starts and
 * counts them. The tests cover the slideshow moving on after each photo is sent and holding when
 * paused, the timer moving on without sending together with the menu's time and autostart entries,
 * and a failed send stopping the show with a toast.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.AppHost;
import com.qualanor.airbuddy.ImageSliderActivity;
import com.qualanor.airbuddy.MediaServerTest;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.SendContentActivity;
import com.qualanor.airbuddy.devices.DeviceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The slider sends each photo it shows to the app's own receiver and moves on as the slideshow says. */
@RunWith(RobolectricTestRunner.class)
public class ImageSliderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Each photo gets different content, so the bytes the receiver last holds identify which photo
     * arrived.
     */
    private final byte[][] photos = new byte[3][];
    private final String[] names = {"a.jpg", "b.jpg", "c.jpg"};
    private int sends;
    private ActivityController<ImageSliderActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AirBuddyApp.resetCounters();
        AirBuddyApp.markBackground();
        // One-second slides keep each run well inside runUntil's 20-second limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("slideshow_time", 1).commit();
        for (int i = 0; i < 3; i++) {
            photos[i] = MediaServerTest.bytes(4000 + i);
            Files.write(new File(folder.getRoot(), names[i]).toPath(), photos[i]);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Stops the receiver so the next test can start its own.
        ReceiverClient.stop();
    }

    /**
     * Passes the folder as a file URI plus bare names, the same shape the content screen sends in
     * folder order.
     */
    ImageSliderActivity open(int position) {
        Intent intent = new Intent(app, ImageSliderActivity.class);
        intent.putExtra("folder_path", Uri.fromFile(folder.getRoot()).toString());
        intent.putExtra("image_list", names);
        intent.putExtra("image_position", position);
        controller = Robolectric.buildActivity(ImageSliderActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper's clock on, creating the send screens that the slider starts, until the condition holds. */
    void runUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is in wall time, not looper time, because the photos travel to the receiver
        // over sockets on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Drains every queued start; only send screens are built and counted, and all others
            // are dropped.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent().getClassName().equals(SendContentActivity.class.getName())) {
                    sends++;
                    Robolectric.buildActivity(SendContentActivity.class, i).setup();
                }
            }
            // Advances the looper's clock; the short sleep gives the receiver's threads time to
            // take the photo.
            AppHost.pass(100);
            Thread.sleep(20);
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    static int page(ImageSliderActivity slider) {
        return ((ViewPager) slider.findViewById(R.id.pager)).getCurrentItem();
    }

    void assertShownAndSent(final ImageSliderActivity slider, final int index) throws Exception {
        // Both the page and the receiver's last photo must match; the page alone could match
        // before the bytes arrive.
        runUntil("photo " + index, () -> page(slider) == index
                && Arrays.equals(photos[index], ((AirBuddyApp) app).photoBytes));
    }

    @Test
    public void slideshowSendsEachPhotoAndMovesOnWhenSent() throws Exception {
        AirPlayService receiver = ReceiverClient.start();
        // Saved before the slider opens, with the port the running receiver listens on.
        DeviceStore.save(app, new DeviceInfo("Receiver", ReceiverClient.HOST, receiver.airplayPort, 0L));
        ImageSliderActivity slider = open(1);
        // Starting at 1, the show wraps around as 1, 2, 0, with one send per photo.
        assertShownAndSent(slider, 1);
        assertShownAndSent(slider, 2);
        assertShownAndSent(slider, 0);
        assertEquals(3, sends);

        // Paused, it stays on the photo it shows.
        slider.findViewById(R.id.pause).performClick();
        // Three seconds at one second per slide would have moved the page if pause did not hold
        // it.
        final long later = System.currentTimeMillis() + 3000;
        runUntil("a while", () -> System.currentTimeMillis() > later);
        assertEquals(0, page(slider));
    }

    @Test
    public void withoutSendingTheTimerMovesOnAndTheMenuKeepsItsChoices() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("slideshow_autostart", false).commit();
        ImageSliderActivity slider = open(0);
        // Opening still starts a send for the first photo; Do not send is chosen after that.
        assertEquals(SendContentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(slider).clickMenuItem(R.id.action_do_not_send);
        // With autostart off, 2.5 seconds of looper time leave the page where it was.
        AppHost.pass(2500);
        assertEquals(0, page(slider));

        slider.findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, slider.findViewById(R.id.pause).getVisibility());
        // From page 0 the timer reaches page 2 with nothing sent.
        runUntil("the timer", () -> page(slider) == 2);
        assertEquals(0, sends);

        shadowOf(slider).clickMenuItem(R.id.action_slideshow_time);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText seconds = (EditText) dialog.findViewById(R.id.slideshow_time);
        // The dialog shows the stored 1; after OK, 7 is saved as an int.
        assertEquals("1", seconds.getText().toString());
        seconds.setText("7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("slideshow_time", 0));

        shadowOf(slider).clickMenuItem(R.id.action_slideshow_autostart);
        // Toggling autostart removes the key instead of writing true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("slideshow_autostart"));
        // Not sending outlives a rotation: the recreated slider sends nothing.
        controller.recreate();
        // After recreate, no send screen starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, open(0).findViewById(R.id.play).getVisibility());
    }

    @Test
    public void failedSendStopsTheSlideshow() throws Exception {
        // No receiver is started in this test, so sends to port 9 fail.
        DeviceStore.save(app, new DeviceInfo("Gone", ReceiverClient.HOST, 9, 0L));
        final ImageSliderActivity slider = open(0);
        // The play button showing again means the show has stopped.
        runUntil("the failure", () -> slider.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.photo_send_failed_stop_slideshow), ShadowToast.getTextOfLatestToast());
    }
}
