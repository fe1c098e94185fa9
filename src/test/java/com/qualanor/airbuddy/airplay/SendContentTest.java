/*
 * Checks that content another app shares or views is sent by SendContentActivity to a receiver
 * running in the same process. Photos must arrive byte for byte in the app's photoBytes and open
 * PhotoPlayerActivity. Videos and links must start VideoPlayerActivity with the expected URL.
 * setUp starts the receiver, saves it as the target device, counts PHOTO_SEND_OK local broadcasts
 * and starts a WebPages server that serves linked pages and files. tearDown stops the web server,
 * then any MediaService the send screen started, then the receiver.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.MediaServerTest;
import com.qualanor.airbuddy.MediaStoreRows;
import com.qualanor.airbuddy.PhotoPlayerActivity;
import com.qualanor.airbuddy.RemoteControlActivity;
import com.qualanor.airbuddy.SendContentActivity;
import com.qualanor.airbuddy.VideoPlayerActivity;
import com.qualanor.airbuddy.WebPages;
import com.qualanor.airbuddy.devices.DeviceStore;
import com.qualanor.airbuddy.mediaserver.MediaService;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What other apps share or view reaches the app's own receiver, the device. */
@RunWith(RobolectricTestRunner.class)
public class SendContentTest {

    /**
     * Files shared as file: URIs or pointed to by MediaStore rows are written here; JUnit deletes
     * them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private WebPages web;
    private ServiceController<MediaService> media;
    /**
     * Activity intents already drained from the shadow application but not yet claimed, so waiting
     * for one class does not drop the start of another.
     */
    private final List<Intent> started = new ArrayList<Intent>();
    /**
     * Incremented by the local receiver registered in setUp, once per PHOTO_SEND_OK broadcast.
     */
    private int photosSent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AirBuddyApp.resetCounters();
        AirBuddyApp.markBackground();
        AirPlayService receiver = ReceiverClient.start();
        // Saving the receiver's host and AirPlay port as a device gives the send screen a target.
        DeviceStore.save(app, new DeviceInfo("Receiver", ReceiverClient.HOST, receiver.airplayPort, 0L));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                photosSent++;
            }
        }, new IntentFilter("PHOTO_SEND_OK"));
        web = new WebPages();
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        if (media != null) {
            media.destroy();
        }
        ReceiverClient.stop();
    }

    /** Starts the send screen with the intent; a media service that it starts is created first, as Android does before it connects. */
    ActivityController<SendContentActivity> send(Intent intent) {
        // create() runs before looking for a started service, so a MediaService that the screen
        // starts in onCreate is found and created before start and resume.
        ActivityController<SendContentActivity> screen = Robolectric.buildActivity(SendContentActivity.class, intent).create();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            // The service is kept in media so tearDown can destroy it; startCommand delivers the
            // start intent with flags 0 and start id 1.
            media = Robolectric.buildService(MediaService.class, service).create().startCommand(0, 1);
        }
        return screen.start().resume();
    }

    /** The next activity of that class started by the app (the receiver's players included). */
    Intent awaitStarted(final Class<?> type) throws Exception {
        // A one-element array lets the lambda hand the match back to the enclosing method.
        final Intent[] found = new Intent[1];
        ReceiverClient.waitFor(type.getSimpleName(), () -> {
            // Drains every activity started since the last call into started, since the shadow
            // hands each one out only once.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                started.add(i);
            }
            // When several intents match, the loop keeps the last one in the list; earlier matches
            // stay behind for later calls.
            for (Intent i : started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        // The returned intent is removed, so the next wait for the same class needs a new start.
        started.remove(found[0]);
        return found[0];
    }

    void assertPhotoSent(byte[] photo, Intent intent) throws Exception {
        // The count is taken before sending, so the wait passes only on a PHOTO_SEND_OK from this
        // send.
        final int before = photosSent;
        send(intent);
        ReceiverClient.waitFor("PHOTO_SEND_OK", () -> photosSent > before);
        // The bytes the receiver stored must equal the shared bytes exactly.
        assertArrayEquals(photo, ((AirBuddyApp) app).photoBytes);
        awaitStarted(PhotoPlayerActivity.class);
    }

    File file(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void photoFromFileContentAndWebLinkShownOnTheDevice() throws Exception {
        // The same path is checked three ways: a file: URI, a MediaStore content URI, and a .jpg
        // link inside shared text.
        byte[] photo = MediaServerTest.bytes(20000);
        assertPhotoSent(photo, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("pic.jpg", photo))));

        byte[] second = MediaServerTest.bytes(15000);
        MediaStoreRows.install();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file("second.jpg", second).getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "second.jpg");
        // The content URI comes from a row whose DATA column holds the file's path, so the photo
        // has to be resolved through the content resolver.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        assertPhotoSent(second, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));

        // A browser shares styled text; the .jpg link in it is fetched and sent as a photo.
        byte[] third = MediaServerTest.bytes(9000);
        String link = web.put("/shot.jpg", "image/jpeg", third);
        // A SpannableString makes EXTRA_TEXT a styled CharSequence rather than a String, and the
        // link has to be found after the words "Look: ".
        assertPhotoSent(third, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, new SpannableString("Look: " + link)));
    }

    @Test
    public void videoFileServedToTheDevicesPlayer() throws Exception {
        byte[] clip = MediaServerTest.bytes(60000);
        send(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("clip.mp4", clip))));
        String url = awaitStarted(VideoPlayerActivity.class).getDataString();
        int port = ((AirBuddyApp) app).mediaServer.getListeningPort();
        // Only the part up to and including "/33s/" is compared: indexOf returns the start of
        // "/33s/" and adding 5 keeps those five characters, so for ".../22s/33s/x" everything
        // before the final "x" is checked.
        assertEquals("http://10.200.0.1:" + port + "/22s/33s/", url.substring(0, url.indexOf("/33s/") + 5));
        // Fetching the URL from the media server must return the clip's bytes unchanged.
        assertArrayEquals(clip, WebPages.body(WebPages.get(url)));
        // Sending a video also starts RemoteControlActivity.
        assertNotNull(awaitStarted(RemoteControlActivity.class));
    }

    @Test
    public void webLinksRewrittenResolvedAndPlayed() throws Exception {
        // youtu.be becomes a watch page, which is fetched for the stream it links to.
        String stream = "http://10.200.0.2:" + web.getListeningPort() + "/videoplayback?id=7&mime=video%2Fmp4";
        String page = web.put("/www.youtube.com/watch", "text/html", ("<a href=\"http://10.200.0.2/about.html\">about</a><script>"
                + "var s={\"url\":\"" + stream.replace("/", "\\/").replace("&", "\\u0026") + "\"};</script>").getBytes(StandardCharsets.UTF_8));
        send(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "Watch " + page.replace("www.youtube.com/watch", "youtu.be/abc")));
        assertEquals(stream, awaitStarted(VideoPlayerActivity.class).getDataString());

        // A link in shared text ends where its words do.
        send(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See http://10.200.0.2/a.mp4 tonight"));
        assertEquals("http://10.200.0.2/a.mp4", awaitStarted(VideoPlayerActivity.class).getDataString());

        send(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com/s/x1/movie.mp4")));
        // A Dropbox share link is played with "?dl=1" appended.
        assertEquals("https://www.dropbox.com/s/x1/movie.mp4?dl=1", awaitStarted(VideoPlayerActivity.class).getDataString());

        // A stream of an unknown scheme is sent only once the user agrees.
        send(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("rtsp://10.200.0.2/live"), "video/*"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The rtsp stream starts the player only after the dialog's positive button is pressed.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("rtsp://10.200.0.2/live", awaitStarted(VideoPlayerActivity.class).getDataString());
    }
}
