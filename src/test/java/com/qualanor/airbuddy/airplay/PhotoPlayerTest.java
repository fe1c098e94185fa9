/*
 * Checks the photo player end to end. setUp starts the receiver and opens one sender connection.
 * PUT /photo on that connection makes the receiver start PhotoPlayerActivity, and each test builds
 * the activity from that intent and inspects the bitmap it shows. The photos are real JPEGs
 * written with a chosen EXIF orientation, so the player's scaling and rotation can be checked by
 * width and height. Closing, by BACK or by POST /stop, is checked on the activity and through the
 * event the receiver posts on a reverse connection.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.media.ExifInterface;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.PhotoPlayerActivity;
import com.qualanor.airbuddy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The photo player that PUT /photo opens, driven by a sender over the receiver's socket. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerTest {

    private Application app;
    private AirPlayService service;
    private ReceiverClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AirBuddyApp.resetCounters();
        AirBuddyApp.markBackground();
        service = ReceiverClient.start();
        // The sender talks to the AirPlay HTTP port, with a fresh random session id for each test.
        client = new ReceiverClient(service.airplayPort);
    }

    @After
    public void tearDown() throws Exception {
        // The connection is closed before the receiver is stopped.
        client.close();
        ReceiverClient.stop();
    }

    /** A JPEG of w x h with the given EXIF orientation. */
    private static byte[] jpeg(int w, int h, int orientation) throws Exception {
        // ExifInterface edits a file in place, so the image is written to a temp file, tagged, and
        // then read back as bytes.
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** PUT /photo; returns the intent of the player that the receiver asked for. */
    private Intent put(byte[] photo, String... headers) throws Exception {
        // Any reply other than 200 fails the test before the intent is read.
        assertEquals(200, client.request("PUT", "/photo", "image/jpeg", photo, headers).status());
        // Reads the activity intent recorded for this PUT. The intent is consumed, so each call
        // returns the next one recorded.
        return shadowOf(app).getNextStartedActivity();
    }

    private ActivityController<PhotoPlayerActivity> show(byte[] photo) throws Exception {
        return Robolectric.buildActivity(PhotoPlayerActivity.class, put(photo)).setup();
    }

    /**
     * Returns the bitmap currently set on the player's photoview.
     */
    private static Bitmap shown(ActivityController<PhotoPlayerActivity> player) {
        return ((BitmapDrawable) ((ImageView) player.get().findViewById(R.id.photoview)).getDrawable()).getBitmap();
    }

    @Test
    public void photosShownReplacedAndClosed() throws Exception {
        // Opened before the photo is shown, so the receiver has a reverse connection for the stop
        // event.
        ReceiverClient events = client.reverse("event");
        ActivityController<PhotoPlayerActivity> player = show(jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(300, shown(player).getWidth());
        assertEquals(200, shown(player).getHeight());

        // Closed with BACK: the receiver hears of it and resets the session
        player.get().onBackPressed();
        // Runs the rest of the lifecycle after BACK, so the activity's own teardown code runs too.
        player.pause().stop().destroy();
        ReceiverClient.idle();
        NSDictionary event = (NSDictionary) PropertyListParser.parse(events.read().body);
        assertEquals("photo", event.objectForKey("category").toString());
        assertEquals("stopped", event.objectForKey("state").toString());
        // The session is looked up by the client's id on the receiver's rtspServer. playerState 0
        // is the reset value checked for.
        assertEquals(0, service.rtspServer.getSession(client.sessionId).playerState);

        // The next photo replaces the shown one; POST /stop closes the player
        player = show(jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL));
        // The second photo's intent goes to the open player through newIntent. Its width, 120
        // rather than 300, shows which bitmap the player holds.
        player.newIntent(put(jpeg(120, 80, ExifInterface.ORIENTATION_NORMAL)));
        assertEquals(120, shown(player).getWidth());
        assertEquals(200, client.request("POST", "/stop", null, null).status());
        // The receiver answers before it tells the player to stop
        ReceiverClient.waitFor("the player to close", player.get()::isFinishing);
        events.close();
    }

    @Test
    public void photoIsCappedAndTurnedByItsExif() throws Exception {
        Bitmap bitmap = shown(show(jpeg(3000, 1000, ExifInterface.ORIENTATION_ROTATE_90)));
        // 3000x1000 turned a quarter becomes 1000x3000. Capping the long side at 2048 scales the
        // short side to 1000 * 2048 / 3000 = 682.67, asserted as 682.
        assertEquals(682, bitmap.getWidth());
        assertEquals(2048, bitmap.getHeight());

        // A cached photo is read from its file at half size, and turned the same way
        put(jpeg(600, 400, ExifInterface.ORIENTATION_ROTATE_270), "X-Apple-AssetAction: cacheOnly", "X-Apple-AssetKey: K1");
        bitmap = shown(Robolectric.buildActivity(PhotoPlayerActivity.class,
                put(null, "X-Apple-AssetAction: displayCached", "X-Apple-AssetKey: K1")).setup());
        // 600x400 turned three quarters becomes 400x600, and half of that is 200x300.
        assertEquals(200, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
    }
}
