/*
 * Starts MediaService, which places a MediaServer on AirBuddyApp, and fetches from that server
 * over HTTP through WebPages. The tests check whole responses, byte ranges, ETag revalidation and
 * 404s. Items are registered either with buildUrl, for a file or content URI, or with
 * toRedirectUrl, for a remote link the server proxies. Only the latest buildUrl registration is
 * served. tearDown destroys the service and stops the WebPages server if a test started one.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.qualanor.airbuddy.mediaserver.MediaServer;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/** The local media server, as MediaService starts it, answering over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * JUnit deletes these files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<MediaService> service;
    private MediaServer server;
    private WebPages web;

    /**
     * Fills a predictable pattern whose 256-byte blocks differ from each other, so a body taken
     * from the wrong offset fails the comparison. For example, i=300 gives 2100+1=2101, and the
     * byte keeps the low 8 bits: 53.
     */
    public static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7 + i / 256);
        }
        return b;
    }

    @Before
    public void setUp() {
        // Only create() is run. Its onCreate is what has set the app's mediaServer field read on
        // the next line.
        service = Robolectric.buildService(MediaService.class).create();
        server = ((AirBuddyApp) RuntimeEnvironment.getApplication()).mediaServer;
    }

    @After
    public void tearDown() {
        service.destroy();
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void registeredFileServedWholeByRangeAndByETag() throws Exception {
        byte[] data = bytes(5000);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), data);
        String url = server.buildUrl(Uri.fromFile(file).toString(), "video/*");
        // Only the part up to and including "/33s/" is fixed; the rest of the URL is not checked.
        assertEquals("http://10.200.0.1:" + server.getListeningPort() + "/22s/33s/", url.substring(0, url.indexOf("/33s/") + 5));

        HttpURLConnection whole = WebPages.get(url);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(data, WebPages.body(whole));
        String etag = whole.getHeaderField("ETag");
        // Sending back the ETag from the full response yields 304 Not Modified.
        assertEquals(304, WebPages.get(url, "If-None-Match: " + etag).getResponseCode());

        // Ranges are inclusive: 1000-1999 is 1000 bytes, which matches copyOfRange with its
        // exclusive end of 2000.
        HttpURLConnection part = WebPages.get(url, "Range: bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/5000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), WebPages.body(part));
        // Offset 5000 is one past the last byte (4999) of a 5000-byte file, so the range cannot be
        // satisfied and the answer is 416.
        assertEquals(416, WebPages.get(url, "Range: bytes=5000-").getResponseCode());

        // Only the URI registered last is served.
        server.buildUrl(Uri.fromFile(folder.newFile("other.mp3")).toString(), "audio/*");
        assertEquals(404, WebPages.get(url).getResponseCode());
    }

    @Test
    public void contentWithoutPathServedWholeByRangeAndByETag() throws Exception {
        byte[] data = bytes(3000);
        File file = folder.newFile("stream");
        Files.write(file.toPath(), data);
        // Puts MediaStoreRows under the media authority, so the insert below lands there. The row
        // has only "file" and no _data, so the server cannot use a path and must stream from the
        // URI.
        MediaStoreRows.install();
        ContentValues row = new ContentValues();
        row.put("file", file.getPath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        String url = server.buildUrl(uri.toString(), "video/mp4");

        HttpURLConnection whole = WebPages.get(url);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, WebPages.body(whole));
        String etag = whole.getHeaderField("ETag");
        assertNotEquals("0", etag);
        assertEquals(304, WebPages.get(url, "If-None-Match: " + etag).getResponseCode());
        // A non-matching If-None-Match value gets the whole body again with 200.
        assertEquals(200, WebPages.get(url, "If-None-Match: 0").getResponseCode());

        // An open-ended range runs to the last byte: 2000- of 3000 bytes ends at 2999.
        HttpURLConnection part = WebPages.get(url, "Range: bytes=2000-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2000-2999/3000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 2000, 3000), WebPages.body(part));

        // A provider that has no path column at all is streamed from its URI too.
        Robolectric.setupContentProvider(PathlessProvider.class, "pathless");
        // The content URI's path is the file's path, which is the file that
        // PathlessProvider.openFile opens.
        assertArrayEquals(data, WebPages.body(WebPages.get(server.buildUrl("content://pathless" + file.getPath(), "video/mp4"))));
    }

    /** A provider that names no file, as a document provider does: content only through openFile, from the URI's path. */
    public static class PathlessProvider extends MediaStoreRows {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns a cursor with only a display-name column and no rows, so no path can be read
            // from it.
            return new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void redirectProxiesRegisteredLinksOnly() throws Exception {
        web = new WebPages();
        byte[] song = bytes(2000);
        // WebPages serves these bytes with the given type, and put returns the link to them.
        String link = web.put("/song.mp3", "audio/mpeg", song);
        String proxied = server.toRedirectUrl(link);
        // The proxy URL is the server's /redirect/ path followed by the URL-encoded link.
        assertEquals("http://10.200.0.1:" + server.getListeningPort() + "/redirect/" + URLEncoder.encode(link, "UTF-8"), proxied);

        HttpURLConnection conn = WebPages.get(proxied);
        assertEquals(200, conn.getResponseCode());
        assertEquals("audio/mpeg", conn.getContentType());
        assertEquals("no-cache, no-store, must-revalidate", conn.getHeaderField("Cache-Control"));
        assertArrayEquals(song, WebPages.body(conn));

        // An unregistered link under /redirect/, and a plain path the server never registered,
        // both get 404.
        assertEquals(404, WebPages.get(proxied.replace("song", "other")).getResponseCode());
        assertEquals(404, WebPages.get("http://10.200.0.1:" + server.getListeningPort() + "/song.mp3").getResponseCode());
    }
}
