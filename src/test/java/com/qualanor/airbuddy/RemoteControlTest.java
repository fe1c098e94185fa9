/*
 * Runs RemoteControlActivity end to end against the app's own AirPlay receiver, started by
 * ReceiverClient. chooseReceiver saves that receiver as the chosen device, and AirPlayManager.play
 * connects to it and posts the movie. The player commands the receiver sends as local broadcasts
 * are recorded by the receiver registered in setUp. playerReports sends the player's status
 * broadcasts, tagged with the remote's session id. Because the connection works on other threads,
 * each step waits with ReceiverClient.waitFor instead of asserting at once. tearDown clears the
 * manager's activity and device and stops the receiver, so the next test starts unconnected.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.airplay.AirPlayPasswordPrefs;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.airplay.ReceiverClient;
import com.qualanor.airbuddy.devices.DeviceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The remote control drives the app's own receiver, which it reaches as the chosen device. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * Also checked as the data of the intent that starts the video player.
     */
    private static final String MOVIE = "http://10.200.0.2:8000/movie.mp4";
    private AirBuddyApp app;
    /**
     * Filled in arrival order, so the last entry is always the newest command.
     */
    private final List<Intent> commands = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = (AirBuddyApp) RuntimeEnvironment.getApplication();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these player commands are recorded; the status broadcasts that playerReports sends
        // are not.
        for (String action : new String[] {"MP_PLAY", "MP_PAUSE", "MP_SEEK", "MP_STOP"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        if (app.airPlayManager != null) {
            // The manager lives on the app object and so outlives the test; its screen and device
            // are dropped here.
            app.airPlayManager.activity = null;
            app.airPlayManager.setDevice(null);
        }
        ReceiverClient.stop();
    }

    /** Starts the receiver and saves it as the chosen device (as the picker does), with this password. */
    private DeviceInfo chooseReceiver(String token) throws Exception {
        ReceiverClient.start();
        // Takes the port from the first _airplay._tcp service the browse returns.
        DeviceInfo device = new DeviceInfo("Living Room", ReceiverClient.HOST,
                AppHost.browse("_airplay._tcp.local.")[0].getPort(), 0L);
        // The token is the password the remote answers a digest challenge with; null sends none.
        device.setToken(token);
        DeviceStore.save(app, device);
        return device;
    }

    /** The player that the receiver started for a POST /play with this URL (null if none). */
    private Intent startedPlayer() throws Exception {
        Intent started;
        // Each call takes one started activity off the queue and skips any that is not the video
        // player.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(VideoPlayerActivity.class.getName())) {
                assertEquals(MOVIE, started.getDataString());
                return started;
            }
        }
        return null;
    }

    private Intent waitForCommand(final String action) throws Exception {
        ReceiverClient.waitFor(action, new Callable<Boolean>() {
            public Boolean call() {
                // Holds until the newest recorded command has this action. An older match further
                // back does not count.
                return !commands.isEmpty() && commands.get(commands.size() - 1).getAction().equals(action);
            }
        });
        return commands.get(commands.size() - 1);
    }

    /** What the receiver's video player reports back (STATUS_UPDATE_*), for the session of this remote. */
    private void playerReports(String action, double duration, double position) {
        // Carries the manager's session id, so these reports apply to this remote's session.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)
                .putExtra("x_apple_session_id", app.airPlayManager.getSessionId())
                .putExtra("duration", duration).putExtra("current_position", position).putExtra("rate", 1.0));
    }

    @Test
    public void remoteControlsPlaybackOnTheChosenReceiver() throws Exception {
        // Turns on system volume control; the volume clicks below are then checked against the
        // local music stream.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_sys_volume_control", true).commit();
        chooseReceiver(null);
        ActivityController<RemoteControlActivity> controller = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        final RemoteControlActivity remote = controller.get();
        final AirPlayManager manager = app.airPlayManager;
        // Content sent to the device (the sender's call for video) connects: server-info, the reverse socket, POST /play.
        manager.play(MOVIE, "0");
        ReceiverClient.waitFor("the player", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return startedPlayer() != null;
            }
        });
        assertTrue(manager.isConnected());

        // The receiver's reverse events turn the buttons: 2 is playing, 3 is paused.
        final View play = remote.findViewById(R.id.ImageButtonPlay);
        final View pause = remote.findViewById(R.id.ImageButtonPause);
        playerReports("STATUS_UPDATE_MP_STATE_PLAYING", 0, 0);
        ReceiverClient.waitFor("the playing state", new Callable<Boolean>() {
            public Boolean call() {
                return manager.getPlayState() == 2 && pause.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.INVISIBLE, play.getVisibility());
        // While playing, the volume-up button is shown.
        assertEquals(View.VISIBLE, remote.findViewById(R.id.ImageButtonMediaVolUp).getVisibility());
        playerReports("STATUS_UPDATE_MP_STATE_PAUSED", 0, 0);
        ReceiverClient.waitFor("the paused state", new Callable<Boolean>() {
            public Boolean call() {
                return manager.getPlayState() == 3 && play.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.INVISIBLE, pause.getVisibility());

        // Each button click must reach the receiver as the matching player command.
        play.performClick();
        waitForCommand("MP_PLAY");
        pause.performClick();
        waitForCommand("MP_PAUSE");

        // The 2 s position poll (GET /scrub) moves the seek bar and the times.
        final SeekBar seekBar = (SeekBar) remote.findViewById(R.id.seekBarVideo);
        // 30 s of 120 s puts the bar at 25, since it runs 0 to 100: 30 / 120 * 100 = 25. Times
        // show as m:ss with a leading space, so 30 s is " 0:30" and 120 s is " 2:00".
        playerReports("STATUS_UPDATE_PLAYBACK_INFO", 120, 30);
        ReceiverClient.waitFor("the position", new Callable<Boolean>() {
            public Boolean call() {
                return seekBar.getProgress() == 25;
            }
        });
        assertEquals(" 0:30", remote.currentPositionText.getText().toString());
        assertEquals(" 2:00", ((TextView) remote.findViewById(R.id.tv_media_max_duration)).getText().toString());

        // Dragging to the middle seeks to 60 s; a touch without a move seeks to where the bar stands.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        // Progress 50 of 100 on a 120 s duration asks for a 60 s seek.
        seekBar.setProgress(50);
        seek.onProgressChanged(seekBar, 50, true);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(60.0, waitForCommand("MP_SEEK").getDoubleExtra("seconds_to_seek", -1), 0.01);
        // Without this clear, the first MP_SEEK would still be the last entry, and the next wait
        // would return at once.
        commands.clear();
        // A reported position of 60 s of 120 puts the bar at 50.
        playerReports("STATUS_UPDATE_PLAYBACK_INFO", 120, 60);
        ReceiverClient.waitFor("the new position", new Callable<Boolean>() {
            public Boolean call() {
                return seekBar.getProgress() == 50;
            }
        });
        seek.onStartTrackingTouch(seekBar);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(60.0, waitForCommand("MP_SEEK").getDoubleExtra("seconds_to_seek", -1), 0.01);

        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, two steps up and one down should end at 6. Mute is compared with the
        // state read before its click, so the check holds whichever way the stream was.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        remote.findViewById(R.id.ImageButtonMediaVolUp).performClick();
        remote.findViewById(R.id.ImageButtonMediaVolUp).performClick();
        remote.findViewById(R.id.ImageButtonMediaVolDown).performClick();
        final boolean muted = audio.isStreamMute(AudioManager.STREAM_MUSIC);
        remote.findViewById(R.id.ImageButtonMediaVolMute).performClick();
        ReceiverClient.waitFor("the volume", new Callable<Boolean>() {
            public Boolean call() {
                return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6
                        && audio.isStreamMute(AudioManager.STREAM_MUSIC) != muted;
            }
        });

        // Leaving the screen while playing puts up the notification; stop, once confirmed, takes it down.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaving the screen while playing posts notification 1; returning and stopping removes
        // it.
        controller.pause().stop();
        assertNotNull(shadowOf(notifications).getNotification(1));
        controller.restart().resume();
        remote.findViewById(R.id.ImageButtonStop).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Stop acts only after the confirmation dialog's positive button. It sends MP_STOP, resets
        // the play state to 0, disables play and leaves volume-up visible.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCommand("MP_STOP");
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(0, manager.getPlayState());
        assertFalse(play.isEnabled());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.ImageButtonMediaVolUp).getVisibility());
    }

    @Test
    public void digestIsAnsweredWithTheSavedPasswordAndAWrongOneIsReported() throws Exception {
        // The receiver demands this password, and the device saved with the same token gets
        // through.
        AirPlayPasswordPrefs.setPassword(app, "secret");
        AirPlayPasswordPrefs.setPasswordRequired(app, true);
        DeviceInfo device = chooseReceiver("secret");
        Robolectric.buildActivity(RemoteControlActivity.class).setup();
        app.airPlayManager.play(MOVIE, "0");
        ReceiverClient.waitFor("the player", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return startedPlayer() != null;
            }
        });

        // After a restart the saved password is a wrong one: one retry, then it is dropped and reported.
        app.airPlayManager.setDevice(null);
        app.airPlayManager = null;
        device.setToken("guess");
        DeviceStore.save(app, device);
        Robolectric.buildActivity(RemoteControlActivity.class).setup();
        app.airPlayManager.play(MOVIE, "0");
        // The refusal toast is the invalid-password text, a space, then the device name.
        final String refusal = app.getString(R.string.invalid_airplay_password) + " Living Room";
        ReceiverClient.waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return refusal.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The wrong token is cleared from the device, and no player was started.
        assertNull(app.airPlayManager.getDevice().token);
        assertNull(startedPlayer());
    }
}
