/*
 * Starts the developer's test screens directly and checks what their preferences and lists do
 * against real services. A Registry subclass of DeviceRegistry, installed as the app's upnpDevice,
 * lists fixed device names and records each update asked of it. click() runs a preference's click
 * handler and returns the latest toast, which is how most results are read. Services come from
 * ReceiverClient.start and AppHost, and tearDown stops both.
 */
package com.qualanor.airbuddy.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.AppHost;
import com.qualanor.airbuddy.MediaServerTest;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.airplay.ReceiverClient;
import com.qualanor.airbuddy.mediaserver.MediaService;
import com.qualanor.airbuddy.upnp.DeviceRegistry;
import com.qualanor.airbuddy.upnp.UpnpDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** The developer's test screens, started directly as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    /**
     * Cast to AirBuddyApp to reach its upnpDevice and mediaServer fields.
     */
    private final AirBuddyApp app = (AirBuddyApp) RuntimeEnvironment.getApplication();

    /** Devices a UPnP registry would hold; records the updates asked of it. */
    static class Registry extends DeviceRegistry {
        final List<UpnpDevice> devices = new ArrayList<UpnpDevice>();
        final List<String> updates = new ArrayList<String>();

        Registry(String... names) {
            // Built with null; the device list lives only in this subclass's own list.
            super(null);
            for (final String name : names) {
                devices.add(new UpnpDevice() { public String getName() { return name; } });
            }
        }
        public int getDeviceCount() { return devices.size(); }
        public UpnpDevice getDevice(int num) { return devices.get(num); }
        /**
         * The anonymous devices compare by identity, so remove drops exactly the instance passed.
         */
        public void remove(UpnpDevice device) { devices.remove(device); }
        public void update(UpnpDevice device, String url, int type) { updates.add(device.getName() + " " + type + " " + url); }
    }

    @After
    public void tearDown() throws Exception {
        ReceiverClient.stop();
        AppHost.stopAll();
    }

    static String click(UpnpTestActivity screen, String key) {
        // The handler must return false. The text returned is the latest toast, which may come
        // from an earlier click if this one showed none.
        assertFalse(screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference(key)));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void upnpEntriesListAndProbeWithTheServicesRunning() throws Exception {
        // AirPlayService, started as MainActivity starts it, hands the app its (empty) registry.
        ReceiverClient.start();
        UpnpTestActivity screen = Robolectric.buildActivity(UpnpTestActivity.class).setup().get();
        click(screen, "upnp_start");
        click(screen, "upnp_stop");
        // Start and stop show no toast at all.
        assertNull(ShadowToast.getLatestToast());
        // The registry the service hands over is empty, so the device list text is "".
        assertEquals("", click(screen, "upnp_device_list"));

        // The probe needs the media server, started as SendContentActivity starts it.
        app.startService(new Intent(app, MediaService.class));
        // runStarted makes the media server started by the intent actually run.
        AppHost.runStarted();
        final Registry registry = new Registry("Living Room", "Windows desktop");
        app.upnpDevice = registry;
        click(screen, "upnp_test2"); // the screen's own test URL, "", is no content: nothing is probed
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // A 1000-byte clip gives the probe real content to serve.
        Files.write(clip.toPath(), MediaServerTest.bytes(1000));
        screen.testUrl = Uri.fromFile(clip).toString();
        click(screen, "upnp_test2");
        // The probe is asynchronous, so the test polls until an update is recorded.
        ReceiverClient.waitFor("the probe", () -> !registry.updates.isEmpty());
        assertEquals(1, registry.updates.size());
        // Only one device is probed, and its URL points at the media server's host and listening
        // port.
        assertTrue(registry.updates.get(0).startsWith("Windows desktop 1 http://" + AppHost.HOST + ":" + app.mediaServer.getListeningPort() + "/"));
    }

    @Test
    public void nameFilterRemovesTheFirstDeviceWhoseNameHoldsIt() {
        app.upnpDevice = new Registry("Living Room", "WINDOWS laptop", "Windows desktop");
        UpnpTestActivity screen = Robolectric.buildActivity(UpnpTestActivity.class).setup().get();
        // With no filter preference set, the click removes "WINDOWS laptop"; the list prints each
        // remaining name followed by a newline.
        click(screen, "upnp_test1");
        assertEquals("Living Room\nWindows desktop\n", click(screen, "upnp_device_list"));
        // "living" matches "Living Room" despite the different case, and only that entry goes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name_filter", "living").commit();
        click(screen, "upnp_test1");
        assertEquals("Windows desktop\n", click(screen, "upnp_device_list"));
    }

    @Test
    public void diagsOpensTheDeviceListWhichFindsAndPicksAMobileDevice() throws Exception {
        // Off Wi-Fi it only says so, twice, and stays open.
        ShowDeviceListActivity offline = Robolectric.buildActivity(ShowDeviceListActivity.class).setup().get();
        // The network_inactive message is the latest of two toasts, and no dialog opens.
        assertEquals(app.getString(R.string.network_inactive), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(offline.isFinishing());

        AppHost.wifiUp();
        Robolectric.buildActivity(DiagsActivity.class).setup();
        // The diagnostics screen starts the device list screen, which is then built from that same
        // intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowDeviceListActivity.class.getName(), intent.getComponent().getClassName());
        ShowDeviceListActivity list = Robolectric.buildActivity(ShowDeviceListActivity.class, intent).setup().get();
        // The device list lives inside the latest alert dialog.
        ListView devices = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_devlist_view);
        JmDNS phone = JmDNS.create(InetAddress.getByName(AppHost.HOST), "phone");
        try {
            // A mobile device service is registered over mDNS on the app's host address.
            phone.registerService(ServiceInfo.create("_apple-mobdev2._tcp.local.", "Tablet", 62078, ""));
            // The test polls until exactly one entry shows, under the tablet's service name.
            ReceiverClient.waitFor("the tablet", () -> devices.getCount() == 1
                    && ((DeviceInfo) devices.getAdapter().getItem(0)).name.equals("Tablet._apple-mobdev2._tcp"));
            // Clicking the entry picks the device and finishes the list screen.
            devices.performItemClick(null, 0, 0);
        } finally {
            phone.close();
        }
        assertTrue(list.isFinishing());
        // The scan ends when no Wi-Fi lock is held any more.
        ReceiverClient.waitFor("the scan to stop", () -> shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount() == 0);
    }
}
