/*
 * Exercises each family of requests against a live receiver: info and property queries, video play
 * with status reports and reverse events, playback controls, photos and the per-session photo
 * cache, digest passwords, the demo limit, volume, and slideshows. setUp registers a local
 * receiver for the player-control broadcasts the receiver sends, so tests can wait for them with
 * broadcast, and then starts the service. Each test opens its own connection with connect. report
 * plays the video player's part by sending the status broadcasts it would send, and the events the
 * receiver posts back are read from reverse connections opened with reverse.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.DemoExplanationActivity;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.PhotoPlayerActivity;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Each request family answered by the running receiver, over a socket. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRequestsTest {

    private Application app;
    private AirPlayService service;
    private ReceiverClient client;
    /**
     * Filled on the main looper by the recorder and drained by broadcast. Intents that no test
     * waits for stay here until the test ends.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AirBuddyApp.resetCounters();
        AirBuddyApp.markBackground();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; any other local broadcast is ignored.
        for (String action : new String[] {"MP_PLAY", "MP_PAUSE", "MP_SEEK", "MP_STOP", "MP_QUIT", "PHOTO_PLAYER_STOP"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = ReceiverClient.start();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.close();
        }
        ReceiverClient.stop();
    }

    private ReceiverClient connect() throws Exception {
        // Kept in client so tearDown closes it and report can tag broadcasts with its session id.
        client = new ReceiverClient(service.airplayPort);
        return client;
    }

    private Intent broadcast(final String action) throws Exception {
        // Waits, idling the main looper, until an intent with this action is recorded. Removing it
        // lets a later call wait for the next one of the same action.
        ReceiverClient.waitFor(action, new Callable<Boolean>() {
            public Boolean call() {
                return find(action) != null;
            }
        });
        Intent found = find(action);
        broadcasts.remove(found);
        return found;
    }

    /**
     * Looks once, without waiting, and returns the oldest recorded intent with the action, or
     * null.
     */
    private Intent find(String action) {
        for (Intent i : broadcasts) {
            if (i.getAction().equals(action)) {
                return i;
            }
        }
        return null;
    }

    private void report(String action, double duration, double position) {
        Intent status = new Intent(action);
        // Tagged with the client's session id, as the player would tag it, so the status applies
        // to that session.
        status.putExtra("x_apple_session_id", client.sessionId);
        status.putExtra("duration", duration);
        status.putExtra("current_position", position);
        status.putExtra("rate", 1.0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(status);
        // Idled so the receiver handles the broadcast before the test reads the result.
        ReceiverClient.idle();
    }

    private static NSDictionary plist(byte[] body) throws Exception {
        return (NSDictionary) PropertyListParser.parse(body);
    }

    /**
     * An event is a POST /event from the receiver, with a plist body whose category and state are
     * compared as strings.
     */
    private static void assertEvent(ReceiverClient.Message event, String category, String state) throws Exception {
        assertTrue(event.line, event.line.startsWith("POST /event"));
        NSDictionary d = plist(event.body);
        assertEquals(category, d.objectForKey("category").toString());
        assertEquals(state, d.objectForKey("state").toString());
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Each byte is the low byte of i * 31 + seed: arbitrary content that depends on the
            // seed, not an image.
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    @Test
    public void infoRequests() throws Exception {
        ReceiverClient c = connect();
        // The request line goes out alone first, so the receiver sees a head split across two
        // reads.
        c.splitHead = true;
        ReceiverClient.Message info = c.request("GET", "/server-info", null, null);
        assertEquals(200, info.status());
        NSDictionary d = plist(info.body);
        assertEquals(NetworkUtils.getMacForIp(ReceiverClient.HOST, ":"), d.objectForKey("deviceid").toString());
        assertEquals("AppleTV3,1", d.objectForKey("model").toString());
        int features = Integer.parseInt(d.objectForKey("features").toString());
        // The advertised features must have bit 0x1 set and bit 0x80 clear.
        assertEquals(0x1, features & 0x1);
        assertEquals(0, features & 0x80);

        NSDictionary stream = plist(c.request("GET", "/stream.xml", null, null).body);
        assertEquals("1280", stream.objectForKey("width").toString());
        assertEquals(200, c.request("GET", "/slideshow-features", null, null).status());
        assertEquals(404, c.request("POST", "/fp-setup", null, null).status());
        // A reply with no body still says so, or the sender would wait for the connection to end.
        assertEquals("0", c.request("POST", "/getProperty?playbackAccessLog", null, null).header("Content-Length"));
        NSDictionary property = plist(c.request("PUT", "/setProperty?forwardEndTime", "application/x-apple-binary-plist",
                BinaryPropertyListWriter.writeToArray(new NSDictionary())).body);
        assertEquals("0", property.objectForKey("errorCode").toString());
    }

    @Test
    public void playReportsStatusAndEvents() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_sys_volume_control", true).commit();
        ReceiverClient c = connect();
        // Opened before /play so the loading event has a connection to go out on.
        ReceiverClient events = c.reverse("event");
        assertNotNull(events);
        ReceiverClient.Message ok = c.request("POST", "/play", "text/parameters",
                "Content-Location: http://10.200.0.2/movie.mp4\nStart-Position: 0.25\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, ok.status());
        assertEquals("playback;", ok.header("Volume-Control"));
        assertEvent(events.read(), "video", "loading");
        // The intent carries the URL as data, the start position and the session id as extras.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://10.200.0.2/movie.mp4", player.getDataString());
        assertEquals(0.25, player.getDoubleExtra("start_time_mark", 0), 1e-6);
        assertEquals(c.sessionId, player.getStringExtra("x_apple_session_id"));

        assertTrue(c.request("GET", "/playback-info", null, null).text().contains("<false/>"));
        // The reported 120.7 and 30.2 come back from /scrub and /playback-info as 120.0 and 30.0,
        // in whole seconds.
        report("STATUS_UPDATE_PLAYBACK_INFO", 120.7, 30.2);
        assertEquals("duration: 120.0\nposition: 30.0\n", c.request("GET", "/scrub", null, null).text());
        NSDictionary info = plist(c.request("GET", "/playback-info", null, null).body);
        assertEquals("120.0", info.objectForKey("duration").toString());
        assertEquals("30.0", info.objectForKey("position").toString());
        assertEquals("1.0", info.objectForKey("rate").toString());

        report("STATUS_UPDATE_MP_STATE_PLAYING", 120, 31);
        assertEvent(events.read(), "video", "playing");
        report("STATUS_UPDATE_MP_STATE_PAUSED", 120, 31);
        assertEvent(events.read(), "video", "paused");
        report("STATUS_UPDATE_MP_STATE_STOPPED", 120, 31);
        assertEvent(events.read(), "video", "stopped");

        // The demo's 15-minute timer makes the receiver drop the session.
        report("DEMO_MODE_TIMER_EXPIRED", 120, 31);
        // null: the receiver closed the connection without sending anything more.
        assertNull(c.read());
        events.close();
    }

    @Test
    public void playTakesBinaryPlist() throws Exception {
        NSDictionary body = new NSDictionary();
        body.put("Content-Location", "http://10.200.0.2/clip.m3u8");
        body.put("Start-Position", 0.5);
        // The same fields as the text form, sent as a binary plist dictionary, give the same
        // player intent.
        assertEquals(200, connect().request("POST", "/play", "application/x-apple-binary-plist",
                BinaryPropertyListWriter.writeToArray(body)).status());
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("http://10.200.0.2/clip.m3u8", player.getDataString());
        assertEquals(0.5, player.getDoubleExtra("start_time_mark", 0), 1e-6);
    }

    @Test
    public void controlsBroadcastToThePlayer() throws Exception {
        ReceiverClient c = connect();
        c.request("POST", "/play", "text/parameters", "Content-Location: http://10.200.0.2/a.mp4\n".getBytes(StandardCharsets.UTF_8));
        // Each control is checked through the broadcast it causes: rate 0 gives MP_PAUSE, rate 1
        // gives MP_PLAY, and a scrub carries its position.
        assertEquals(200, c.request("POST", "/rate?value=0.000000", null, null).status());
        assertEquals(c.sessionId, broadcast("MP_PAUSE").getStringExtra("x_apple_session_id"));
        c.request("POST", "/rate?value=1.000000", null, null);
        broadcast("MP_PLAY");
        c.request("POST", "/scrub?position=42.5", null, null);
        assertEquals(42.5, broadcast("MP_SEEK").getDoubleExtra("seconds_to_seek", 0), 1e-6);
        c.request("POST", "/stop", null, null);
        broadcast("MP_STOP");
    }

    @Test
    public void photosShownCachedAndDisplayed() throws Exception {
        ReceiverClient c = connect();
        // Large enough to arrive over several reads; the next request on the connection follows it.
        byte[] photo = bytes(60000, 1);
        assertEquals(200, c.request("PUT", "/photo", "image/jpeg", photo).status());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoPlayerActivity.class.getName(), shown.getComponent().getClassName());
        // Identical bytes in the app show the body was read whole across several reads.
        assertArrayEquals(photo, ((AirBuddyApp) app).photoBytes);

        byte[] cached = bytes(30000, 2);
        assertEquals(200, c.request("PUT", "/photo", "image/jpeg", cached, "X-Apple-AssetAction: cacheOnly",
                "X-Apple-AssetKey: K1").status());
        // A cached photo is stored as its key plus .jpg, in a folder named after the session id
        // under the app's files dir.
        File file = new File(app.getFilesDir(), c.sessionId + "/K1.jpg");
        assertEquals(cached.length, file.length());
        assertEquals(200, c.request("PUT", "/photo", null, null, "X-Apple-AssetAction: displayCached",
                "X-Apple-AssetKey: K1").status());
        // Compared as canonical paths, since the extra may name the same file by another path.
        assertEquals(file.getCanonicalPath(), new File(shadowOf(app).getNextStartedActivity().getStringExtra("file_name")).getCanonicalPath());
        // Displaying K2, a key never cached, is answered with 412.
        assertEquals(412, c.request("PUT", "/photo", null, null, "X-Apple-AssetAction: displayCached",
                "X-Apple-AssetKey: K2").status());

        c.request("POST", "/stop", null, null);
        broadcast("PHOTO_PLAYER_STOP");
    }

    @Test
    public void photoCacheDropsTheOldest() throws Exception {
        ReceiverClient c = connect();
        File dir = new File(app.getFilesDir(), c.sessionId);
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 12; i++) {
            c.request("PUT", "/photo", "image/jpeg", bytes(100, i), "X-Apple-AssetAction: cacheOnly", "X-Apple-AssetKey: K" + i);
            // Modified times are set after each PUT: K1 at now minus 99 s up to K12 at now minus
            // 88 s, so K1 is always the oldest.
            assertTrue(new File(dir, "K" + i + ".jpg").setLastModified(now - 100000 + i * 1000));
        }
        // After twelve puts K1 is gone, K2 and K12 remain, and the folder holds 11 files or fewer.
        assertFalse(new File(dir, "K1.jpg").exists());
        assertTrue(new File(dir, "K2.jpg").exists());
        assertTrue(new File(dir, "K12.jpg").exists());
        assertTrue(dir.list().length <= 11);
    }

    @Test
    public void passwordAsksForDigest() throws Exception {
        AirPlayPasswordPrefs.setPassword(app, "secret");
        AirPlayPasswordPrefs.setPasswordRequired(app, true);
        ReceiverClient c = connect();
        // server-info is answered without a password even while one is required.
        assertEquals(200, c.request("GET", "/server-info", null, null).status());
        ReceiverClient.Message refused = c.request("POST", "/rate?value=1.000000", null, null);
        assertEquals(401, refused.status());
        String challenge = refused.header("WWW-Authenticate");
        assertTrue(challenge, challenge.startsWith("Digest realm=\"AirPlay\", nonce=\""));

        ReceiverClient.Message wrong = c.request("POST", "/rate?value=1.000000", null, null,
                ReceiverClient.digest(challenge, "AirPlay", "guess", "POST", "/rate?value=1.000000"));
        assertEquals(401, wrong.status());
        // find looks once, so this only shows that no MP_PLAY had been recorded so far.
        assertNull(find("MP_PLAY"));
        // Another scheme, or one word alone, is refused the same way.
        assertEquals(401, c.request("POST", "/rate?value=1.000000", null, null, "Authorization: Basic c2VjcmV0").status());
        ReceiverClient.Message bare = c.request("POST", "/rate?value=1.000000", null, null, "Authorization: Bearer");
        assertEquals(401, bare.status());
        // Signed over the whole request-URI, query included (RFC 2617).
        ReceiverClient.Message accepted = c.request("POST", "/rate?value=1.000000", null, null,
                ReceiverClient.digest(bare.header("WWW-Authenticate"), "AirPlay", "secret", "POST", "/rate?value=1.000000"));
        assertEquals(200, accepted.status());
        broadcast("MP_PLAY");
    }

    @Test
    public void demoPromptRefusesNewConnections() throws Exception {
        ReceiverClient c = connect();
        for (int i = 0; i < 16; i++) {
            // Replies are not checked. What matters is the activity the sixteenth photo starts.
            c.request("PUT", "/photo", "image/jpeg", bytes(100, i));
        }
        // The sixteenth photo of an unlicensed install opens the demo prompt instead.
        assertEquals(DemoExplanationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ReceiverClient refused = new ReceiverClient(service.airplayPort);
        // The new connection gets no reply at all; read returns null once the receiver closes it.
        assertNull(refused.read());
        refused.close();
        ReceiverClient.waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.demo_mode_action_pending_toast).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        AirBuddyApp.markBackground();
    }

    @Test
    public void volumeRequestsChangeMusicVolume() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_sys_volume_control", true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5: one volume up gives 6, and two volume downs then give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ReceiverClient c = connect();
        assertEquals(200, c.request("POST", "/volume_up", null, null).status());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        c.request("POST", "/volume_down", null, null);
        c.request("POST", "/volume_down", null, null);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        c.request("POST", "/volume_mute", null, null);
        // Mute is checked as a toggle: the state after the second request must differ from the
        // state after the first.
        boolean muted = audio.isStreamMute(AudioManager.STREAM_MUSIC);
        c.request("POST", "/volume_mute", null, null);
        assertNotEquals(muted, audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void slideshowPollsAssetsAndShowsEach() throws Exception {
        ReceiverClient c = connect();
        ReceiverClient events = c.reverse("event");
        ReceiverClient slides = c.reverse("slideshow");
        NSDictionary settings = new NSDictionary();
        // Settings with a slideDuration of 1; together with the state playing, this PUT starts
        // slideshow 1.
        settings.put("slideDuration", 1);
        NSDictionary start = new NSDictionary();
        start.put("settings", settings);
        start.put("state", "playing");
        assertEquals(200, c.request("PUT", "/slideshows/1", "text/x-apple-plist+xml",
                start.toXMLPropertyList().getBytes(StandardCharsets.UTF_8)).status());

        // Replies to the receiver's asset requests go out with their status line first and alone.
        slides.splitHead = true;
        for (int id = 7; id <= 8; id++) {
            ReceiverClient.Message ask = slides.read();
            // The receiver asks for asset 1 of slideshow 1 every time. The id in each reply's
            // info, 7 and then 8, is what comes back as lastAssetID.
            assertTrue(ask.line, ask.line.startsWith("GET /slideshows/1/assets/1 "));
            byte[] photo = bytes(20000, id);
            NSDictionary info = new NSDictionary();
            info.put("id", id);
            info.put("key", "k" + id);
            NSDictionary asset = new NSDictionary();
            asset.put("data", photo);
            asset.put("info", info);
            // Each asset is a binary plist holding the photo bytes and an info dictionary with id
            // and key.
            slides.reply("200 OK", "application/x-apple-binary-plist", BinaryPropertyListWriter.writeToArray(asset));
            ReceiverClient.Message shown = events.read();
            assertEvent(shown, "slideshow", "playing");
            assertEquals(String.valueOf(id), plist(shown.body).objectForKey("lastAssetID").toString());
            assertArrayEquals(photo, ((AirBuddyApp) app).photoBytes);
            // The rest of the app's tasks keep running while the slideshow polls.
            report("STATUS_UPDATE_MP_STATE_PAUSED", 0, 0);
            assertEvent(events.read(), "video", "paused");
        }

        start.put("state", "stopped");
        // The same plist with state stopped ends the slideshow.
        c.request("PUT", "/slideshows/1", "text/x-apple-plist+xml", start.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        broadcast("PHOTO_PLAYER_STOP");
        // The session is read from the receiver's rtspServer by id. Its slideshowTask is polled
        // until it is null, which shows the polling has ended.
        final AirPlaySession session = service.rtspServer.getSession(c.sessionId);
        ReceiverClient.waitFor("the slideshow's end", new Callable<Boolean>() {
            public Boolean call() {
                return session.slideshowTask == null;
            }
        });
        events.close();
        slides.close();
    }
}
