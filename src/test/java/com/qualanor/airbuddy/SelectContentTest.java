/*
 * Drives the content-selection screen under Robolectric against MediaStore rows that setUp seeds:
 * three photos, one video and one song. The single test walks the photo grid in date order and
 * then in folder order, and checks the intents a tap starts for the slider and send screens. It
 * then switches to the video and music tabs and finally checks the options menu. Helpers read row
 * text straight from each list's adapter and take the next started activity from the application
 * shadow, so the assertions must follow the order in which the screen starts activities.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.qualanor.airbuddy.media.MusicFragment;
import com.qualanor.airbuddy.media.VideoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.TimeZone;

/** The content screen's tabs list what MediaStore holds, and a tap opens the slider or sends. */
@RunWith(RobolectricTestRunner.class)
public class SelectContentTest {

    private Application app;
    /**
     * Read when the instance is built, before setUp switches the default to UTC, so tearDown can
     * put the original zone back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Builds one row from alternating column and value arguments and inserts it into the given
     * table. Every value goes in as a string, timestamps and sizes included. An odd count reads
     * past the end and throws.
     */
    void insert(Uri table, String... pairs) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        app.getContentResolver().insert(table, row);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Pins the zone so the day headers the grid formats from datetaken come out the same on
        // every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MediaStoreRows.install();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Two photos share the Camera folder, and the last two are a minute apart on the same day,
        // so grouping by day and grouping by folder each give two groups, split differently.
        insert(images, "_data", "/sdcard/DCIM/Camera/a.jpg", "datetaken", "1709294400000");
        insert(images, "_data", "/sdcard/DCIM/Camera/b.jpg", "datetaken", "1715342400000");
        insert(images, "_data", "/sdcard/Download/c.jpg", "datetaken", "1715342460000");
        // The _size of 2048 is what the video row later shows as 2.0 KB.
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Movies/trip.mp4", "_display_name", "trip.mp4", "_size", "2048");
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Music/song.mp3", "title", "Song", "album", "Album", "artist", "Artist");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds the row fresh from the adapter with no recycled view, so it reflects the adapter's
     * current data and not what is laid out on screen.
     */
    static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(AbsListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Takes the next queued start from the application shadow and fails if it targets another
     * class. Callers must take starts in the order the screen made them; if nothing was started,
     * the component lookup throws.
     */
    Intent started(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the list of the first attached fragment of the given type, or null if none is
     * attached, in which case the text lookups that follow throw.
     */
    AbsListView list(SelectContentActivity screen, Class<? extends Fragment> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (AbsListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    @Test
    public void tabsListMediaStoreAndTapsOpenTheSliderOrSend() {
        SelectContentActivity screen = Robolectric.buildActivity(SelectContentActivity.class).setup().get();
        AbsListView grid = (AbsListView) screen.findViewById(R.id.gridview);
        // By day, newest first; a day's photos are file URIs.
        assertEquals(2, grid.getCount());
        assertEquals("May 10, 2024", text(grid, 0, R.id.title));
        assertEquals("March 01, 2024", text(grid, 1, R.id.title));
        // Tapping a group swaps the grid's adapter to that group's photos, here b.jpg and c.jpg,
        // so the count is still 2 but now counts photos, not groups.
        grid.performItemClick(null, 0, 0);
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping the second photo passes the whole day as full file URIs with position 1 and no
        // folder path, since a day's photos can come from different folders.
        grid.performItemClick(null, 1, 1);
        Intent slider = started(ImageSliderActivity.class);
        assertArrayEquals(new String[] {"file:///sdcard/DCIM/Camera/b.jpg", "file:///sdcard/Download/c.jpg"}, slider.getStringArrayExtra("image_list"));
        assertEquals(1, slider.getIntExtra("image_position", -1));
        assertNull(slider.getStringExtra("folder_path"));
        // Back leaves the photo level and returns to the two groups.
        screen.onBackPressed();
        assertEquals(2, grid.getAdapter().getCount());

        // By folder: a folder's photos are names within its path.
        shadowOf(screen).clickMenuItem(R.id.action_sort_by_folder);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sort_by_date", true));
        assertEquals("Camera", text(grid, 0, R.id.title));
        assertEquals("Download", text(grid, 1, R.id.title));
        // The first tap opens the Camera folder and the second its first photo. In folder mode the
        // slider gets bare names plus the folder's URI instead of full paths.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        slider = started(ImageSliderActivity.class);
        assertEquals("file:///sdcard/DCIM/Camera", slider.getStringExtra("folder_path"));
        assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, slider.getStringArrayExtra("image_list"));

        // AppHost.idle lets the tab change's fragment work run, so the video fragment's view
        // exists before list() looks for it.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        AppHost.idle();
        AbsListView videos = list(screen, VideoFragment.class);
        assertEquals("trip.mp4", text(videos, 0, R.id.text1));
        // 2048 bytes shown as 2.0 KB.
        assertEquals("2.0 KB", text(videos, 0, R.id.text2));
        // Video and music taps go straight to the send screen, with a MIME wildcard as the type
        // and the file URI as EXTRA_STREAM.
        videos.performItemClick(row(videos, 0), 0, 0);
        Intent send = started(SendContentActivity.class);
        assertEquals("video/*", send.getType());
        assertEquals("file:///sdcard/Movies/trip.mp4", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The music fragment is found without selecting its tab, so the test relies on it already
        // being attached.
        AbsListView songs = list(screen, MusicFragment.class);
        assertEquals("Artist", text(songs, 0, R.id.text3));
        songs.performItemClick(row(songs, 0), 0, 0);
        send = started(SendContentActivity.class);
        assertEquals("audio/*", send.getType());
        assertEquals("file:///sdcard/Music/song.mp3", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The sort entries are the photo tab's only.
        Menu menu = new RoboMenu(app);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_sort_by_date).isVisible());
        // Each remaining entry starts one activity, checked in click order.
        shadowOf(screen).clickMenuItem(R.id.action_select_device);
        started(SelectDeviceActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_video_playback_controls);
        started(RemoteControlActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_send_from_other_apps);
        started(SendFromOtherAppsActivity.class);
    }
}
