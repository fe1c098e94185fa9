/*
 * Drives the video player end to end through the running AirPlay receiver. setUp starts the
 * service, connects a sender client and opens a reverse "event" connection on which the receiver
 * pushes the player's state. post() sends POST /play and captures the activity intent the receiver
 * asks for, and play() builds that activity. The remaining helpers fire the shadow VideoView's
 * callbacks, advance the main looper's clock and read each state event. Events arrive in order, so
 * every state a step causes must be consumed with assertEvent before the next one is checked.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.BuyUpgradeFullVersionActivity;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.VideoPlayerActivity;
import com.qualanor.airbuddy.view.MyVideoView;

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
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The video player that POST /play opens, driven by a sender over the receiver's socket. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private Application app;
    private AirPlayService service;
    /**
     * client carries the sender's requests; events is the reverse connection derived from it, so
     * it must be opened after client and closed before it.
     */
    private ReceiverClient client;
    private ReceiverClient events;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called both here and in tearDown, so each test starts and leaves the app in the same
        // state.
        AirBuddyApp.markBackground();
        service = ReceiverClient.start();
        client = new ReceiverClient(service.airplayPort);
        events = client.reverse("event");
    }

    @After
    public void tearDown() throws Exception {
        events.close();
        client.close();
        ReceiverClient.stop();
        AirBuddyApp.markBackground();
    }

    /** POST /play; returns the intent of the player that the receiver asked for. */
    private Intent post(String url, double start) throws Exception {
        // The body is two text/parameters lines, and start is a fraction of the video: in
        // playerFollowsTheSender, 0.25 of a 120000 ms video is 30000 ms.
        assertEquals(200, client.request("POST", "/play", "text/parameters",
                ("Content-Location: " + url + "\nStart-Position: " + start + "\n").getBytes(StandardCharsets.UTF_8)).status());
        // The receiver reports loading before any player activity exists; consuming it here keeps
        // later assertEvent calls in step with the states they expect.
        assertEvent("loading");
        // Pops the intent from the started-activity queue, so each post yields only its own
        // player's intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The player of a POST /play, created as the host does. */
    private ActivityController<VideoPlayerActivity> play(String url, double start) throws Exception {
        // setup() runs create, start and resume; the idle then runs what the activity posted, so
        // the VideoView already has its URI when play returns.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, post(url, start)).setup();
        ReceiverClient.idle();
        return player;
    }

    private static MyVideoView view(ActivityController<VideoPlayerActivity> player) {
        return (MyVideoView) player.get().findViewById(R.id.MyVideoView);
    }

    private static ShadowVideoView video(ActivityController<VideoPlayerActivity> player) {
        return shadowOf(view(player));
    }

    private void prepared(ShadowVideoView video, int durationMs) {
        // The duration is set before onPrepared fires because the start position is computed from
        // it.
        video.setDuration(durationMs);
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        ReceiverClient.idle();
    }

    private void assertEvent(String state) throws Exception {
        // The player reports through the main looper, which runs while the event is awaited
        ReceiverClient.waitFor("the " + state + " event", events::ready);
        ReceiverClient.Message event = events.read();
        // Each event body is a property list carrying a category and a state.
        NSDictionary d = (NSDictionary) PropertyListParser.parse(event.body);
        assertEquals("video", d.objectForKey("category").toString());
        assertEquals(state, d.objectForKey("state").toString());
    }

    private void command(String method, String uri) throws Exception {
        assertEquals(200, client.request(method, uri, null, null).status());
        // Idling lets the main looper apply the command before the caller asserts on the view.
        ReceiverClient.idle();
    }

    private static void pass(int seconds) {
        // Advances the main looper's virtual clock, so timers due within that span run, such as
        // the once-a-second position report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playerFollowsTheSender() throws Exception {
        ActivityController<VideoPlayerActivity> player = play("http://10.200.0.2/movie.mp4", 0.25);
        ShadowVideoView video = video(player);
        assertEquals("http://10.200.0.2/movie.mp4", video.getVideoURIString());

        // Prepared: starts at the start fraction and reports its position every second
        prepared(video, 120000);
        assertEvent("playing");
        // 0.25 × 120000 ms gives the 30000 ms start.
        assertEquals(30000, view(player).getCurrentPosition());
        pass(1);
        // After one second's report, /scrub answers with the duration and the position in seconds,
        // as text lines.
        assertEquals("duration: 120.0\nposition: 30.0\n", client.request("GET", "/scrub", null, null).text());

        // A rate of 0 pauses and a rate of 1 resumes, and each change is reported as an event.
        command("POST", "/rate?value=0.000000");
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEvent("paused");
        command("POST", "/rate?value=1.000000");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEvent("playing");
        // 60 s becomes 60000 ms; a seek is reported as playing again.
        command("POST", "/scrub?position=60.000000");
        assertEquals(60000, view(player).getCurrentPosition());
        assertEvent("playing");

        // Left and brought back with a new video: that one's stop is reported too
        player.pause().stop();
        ReceiverClient.idle();
        assertEvent("stopped");
        // newIntent reuses the same activity and VideoView, so the earlier shadow still sees
        // next.mp4 being loaded; post() consumes that video's loading event.
        player.newIntent(post("http://10.200.0.2/next.mp4", 0)).restart().resume();
        ReceiverClient.idle();
        assertEquals("http://10.200.0.2/next.mp4", video.getVideoURIString());
        // /stop both reports stopped and finishes the activity.
        command("POST", "/stop");
        assertEvent("stopped");
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void httpsFailingBeforePreparedIsRetriedOverHttp() throws Exception {
        ShadowVideoView video = video(play("https://10.200.0.2/a.mp4", 0));
        // An error before onPrepared reloads the same host and path with the http scheme.
        video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        ReceiverClient.idle();
        assertEquals("http://10.200.0.2/a.mp4", video.getVideoURIString());

        // Once prepared an error ends the playback, with no retry; -38 turns on the workaround
        ActivityController<VideoPlayerActivity> player = play("https://10.200.0.2/b.mp4", 0);
        video = video(player);
        prepared(video, 60000);
        assertEvent("playing");
        video.getOnErrorListener().onError(new MediaPlayer(), -38, 0);
        ReceiverClient.idle();
        // The unchanged https URI shows that no retry happened once the video was prepared.
        assertEquals("https://10.200.0.2/b.mp4", video.getVideoURIString());
        assertEquals(app.getString(R.string.playback_workaround_2020_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("playback_workaround_2020", false));
        assertEvent("stopped");
        assertTrue(player.get().isFinishing());

        // An error on an nfhls URI only shows the unsupported-URI toast; no event is checked for
        // it.
        video(play("nfhls://10.200.0.2/title", 0)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(app.getString(R.string.netflix_uri_not_supported_yet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoTimerEndsTheSessionAfterFifteenMinutes() throws Exception {
        ActivityController<VideoPlayerActivity> player = play("http://10.200.0.2/movie.mp4", 0);
        // At 899 s there is still no dialog; the 900th second, fifteen minutes in, raises it.
        pass(899);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pass(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.demo_mode_popup_title), shadowOf(dialog).getTitle().toString());
        // DEMO_MODE_TIMER_EXPIRED: the receiver drops the sender
        assertNull(client.read());

        // The positive button opens the upgrade screen and finishes the player.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReceiverClient.idle();
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(BuyUpgradeFullVersionActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(player.get().isFinishing());
    }
}
