/*
 * Drives the music player and the server status screen end to end. A ReceiverClient socket acts as
 * a sender: it announces an AppleLossless stream over RTSP on the receiver's audio port, then
 * sends progress, DMAP metadata and cover art as SET_PARAMETER bodies. The first test builds
 * MusicPlayerActivity from the intent the session started, and checks that track, art and position
 * follow what was sent until TEARDOWN finishes it. The second starts the server from the status
 * screen, streams to it, and stops it again behind the confirmation dialog. Main-looper time only
 * moves when pass advances it, so the screens' timers run only where a test lets them.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.MusicPlayerActivity;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.ServerStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The music player and the server status screen, with a sender streaming to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class MusicAndStatusScreensTest {

    private Application app;
    private ReceiverClient sender;
    /**
     * CSeq counter for the rtsp helper. JUnit makes a new instance for each test, so each test's
     * first request carries CSeq 1.
     */
    private int cseq = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AirBuddyApp.markBackground();
    }

    @After
    public void tearDown() throws Exception {
        // sender is only set by stream, so it is still null when a test ends before streaming.
        if (sender != null) {
            sender.close();
        }
        ReceiverClient.stop();
    }

    /** One RTSP request of the sender, and its reply. */
    private ReceiverClient.Message rtsp(String method, String contentType, byte[] body, String... headers) throws Exception {
        // Each request carries the next CSeq and the same fixed URL and client name, followed by
        // any extra headers given as "Name: value".
        StringBuilder head = new StringBuilder(method + " rtsp://10.200.0.1/1 RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
        head.append("X-Apple-Client-Name: Test Phone\r\n");
        for (String h : headers) {
            head.append(h).append("\r\n");
        }
        if (contentType != null) {
            head.append("Content-Type: " + contentType + "\r\n");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Content-Length is sent even without a body, as 0. Head and body go out together in one
        // write on the raw socket, bypassing ReceiverClient.request.
        all.write((head + "Content-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        all.write(body == null ? new byte[0] : body);
        sender.socket.getOutputStream().write(all.toByteArray());
        // The reply is read on the same connection. Any status other than 200 fails the test here,
        // so callers only ever get successful replies.
        ReceiverClient.Message reply = sender.read();
        assertEquals(200, reply.status());
        return reply;
    }

    /** A sender's AppleLossless stream, unencrypted, set up on the receiver's RAOP port. */
    private void stream(AirPlayService service) throws Exception {
        // Connects to the audio streamer's port, not the AirPlay HTTP port. The connection is kept
        // in sender for later requests, reads and tearDown.
        sender = new ReceiverClient(service.audioStreamer.getPort());
        // ANNOUNCE goes first with an SDP body describing one AppleLossless track. SETUP then
        // offers UDP control port 6001 and timing port 6002 in record mode.
        rtsp("ANNOUNCE", "application/sdp", ("v=0\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\n"
                + "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n").getBytes(StandardCharsets.UTF_8));
        rtsp("SETUP", null, null, "Transport: RTP/AVP/UDP;unicast;mode=record;control_port=6001;timing_port=6002");
    }

    /**
     * Encodes one DMAP item: the tag's four ASCII bytes, the value length as a big-endian 32-bit
     * integer, then the value. For example, minm with Song gives 8 header bytes plus 4, 12 in all.
     * Items nest by passing encoded items as the value, as mlit does below.
     */
    private static byte[] dmap(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(new byte[] {(byte) (value.length >> 24), (byte) (value.length >> 16), (byte) (value.length >> 8), (byte) value.length}, 0, 4);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /**
     * Encodes a black square JPEG of the given side. Only its size is checked later, through the
     * decoded bitmap's width.
     */
    private static byte[] jpeg(int side) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Reads the current text of a TextView on the given screen by its id.
     */
    private static String text(ActivityController<?> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due in
     * that span, so screen timers fire without real waiting.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void musicPlayerShowsTheSendersTrack() throws Exception {
        stream(ReceiverClient.start());
        // Progress is three RTP timestamps: start, current and end. At 44100 per second, (441000 -
        // 0) / 44100 = 10 s played, and 2646000 / 44100 = 60 s long, shown as 1:00.
        rtsp("SET_PARAMETER", "text/parameters", "progress: 0/441000/2646000\r\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        items.write(dmap("minm", "Song".getBytes(StandardCharsets.UTF_8)));
        items.write(dmap("asar", "Artist".getBytes(StandardCharsets.UTF_8)));
        items.write(dmap("asal", "Album".getBytes(StandardCharsets.UTF_8)));
        // The three items go in one mlit container, sent as a single body.
        rtsp("SET_PARAMETER", "application/x-dmap-tagged", dmap("mlit", items.toByteArray()));
        // First cover art, a 32-pixel square.
        rtsp("SET_PARAMETER", "image/jpeg", jpeg(32));

        // Opened by the session once the track is known; asks for what is playing
        final ActivityController<MusicPlayerActivity> player =
                Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Runs the player's request for the current track and its answer on the main looper before
        // the views are read.
        ReceiverClient.idle();
        assertEquals("Song", text(player, R.id.tv_track_name));
        assertEquals("Artist", text(player, R.id.tv_artist));
        assertEquals("Album", text(player, R.id.tv_album));
        ImageView cover = (ImageView) player.get().findViewById(R.id.img_album_art);
        assertEquals(32, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        // New art while the track plays shows on the next second
        rtsp("SET_PARAMETER", "image/jpeg", jpeg(64));
        ReceiverClient.idle();
        pass(1);
        assertEquals(64, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        // 10 s in, plus the seconds that passed since
        assertTrue(text(player, R.id.tv_music_position), text(player, R.id.tv_music_position).matches("0:[1-5]\\d / 1:00"));
        assertTrue(((ProgressBar) player.get().findViewById(R.id.pb_music_progress)).getProgress() >= 16);

        // The sender's TEARDOWN closes it
        rtsp("TEARDOWN", null, null);
        // Polled with waitFor, which idles the main looper between checks, so the close may land
        // after the TEARDOWN reply has already been read.
        ReceiverClient.waitFor("the player to close", new Callable<Boolean>() {
            public Boolean call() {
                return player.get().isFinishing();
            }
        });
    }

    @Test
    public void statusScreenStartsAndStopsTheServer() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Preset as if the user had stopped the server, so the screen opens in the stopped state
        // that the asserts below check.
        prefs.edit().putBoolean("user_stopped_server", true).commit();
        ActivityController<ServerStatusActivity> screen = Robolectric.buildActivity(ServerStatusActivity.class).setup();
        View start = screen.get().findViewById(R.id.btn_start_server);
        View stop = screen.get().findViewById(R.id.btn_stop_server);
        assertEquals("* " + app.getString(R.string.server_stopped), text(screen, R.id.tv_server_status));
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        assertEquals(View.GONE, screen.get().findViewById(R.id.lyt_server_background_msg).getVisibility());

        // Wi-Fi comes up before the click, just as start() brings it up before starting the
        // service.
        ReceiverClient.wifiUp();
        // The click clears the stop flag and asks Android to start the service. Robolectric only
        // records that request, so create builds the service from it two lines below.
        start.performClick();
        assertFalse(prefs.contains("user_stopped_server"));
        AirPlayService service = ReceiverClient.create();
        // Ten seconds of looper time let the screen refresh its status text from the running
        // service.
        pass(10);
        assertTrue(text(screen, R.id.tv_server_status), text(screen, R.id.tv_server_status).contains(
                app.getString(R.string.ip_address) + " 10.200.0.1\n* " + app.getString(R.string.airplay_waiting_connections)));
        assertEquals(NetworkUtils.getDisplayName(app), text(screen, R.id.tv_device_name));
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());

        // While a sender streams: open the music player, stop the playback
        stream(service);
        // Paused and resumed after the stream is set up. The checks below read the screen as it
        // stands after coming back to the foreground.
        screen.pause().resume();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lyt_music_playback_status).getVisibility());
        screen.get().findViewById(R.id.btn_launch_player).performClick();
        // getNextStartedActivity consumes the recorded intent, so each started activity is checked
        // once.
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.get().findViewById(R.id.btn_stop_playback).performClick();
        ReceiverClient.idle();
        // null means the receiver closed the RTSP connection without sending anything more, which
        // is how stopping playback shows on the sender's side.
        assertNull(sender.read());

        // Stop, once confirmed
        stop.performClick();
        // The first click only opens the dialog. Stopping happens on its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReceiverClient.idle();
        assertEquals(AirPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("user_stopped_server", false));
        // Destroys the service as Android would after the stop request, which Robolectric only
        // records.
        ReceiverClient.stop();
        // Together with the earlier pass(10), this brings looper time to 20 s after the screen was
        // built.
        pass(10);
        assertEquals("* " + app.getString(R.string.server_stopped), text(screen, R.id.tv_server_status));
        assertTrue(start.isEnabled());
        // 20 s after the screen opened, the note that the server runs in the background shows
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lyt_server_background_msg).getVisibility());
    }
}
