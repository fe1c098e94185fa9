/*
 * Checks under Robolectric that a boot broadcast brings up AirPlayService, that its ports accept
 * connections, and that it publishes _airplay and _raop mDNS records built from the stored device
 * name and the host's MAC address. It also checks that a CMD_MDNS_UPDATE broadcast republishes a
 * new name and the password flag, and that stopping closes the ports. Every test starts with
 * "Living Room" stored as device_name. Every test ends by stopping the receiver through
 * ReceiverClient. Records appear only after the service runs, so lookups go through a polling
 * helper.
 */
package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.AppHost;
import com.qualanor.airbuddy.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

import javax.jmdns.ServiceInfo;

/** The boot receiver, and the service with its servers and mDNS records. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes the name synchronously, so the service sees "Living Room" when it builds
        // its records.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Living Room").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failing ones included, so a receiver left listening does not hold
        // its ports into the next test.
        ReceiverClient.stop();
    }

    /** The record of the type whose name holds the text, as a browser on the link finds it. */
    private static ServiceInfo browse(String type, String name) throws Exception {
        // Polls without sleeping for up to 20 seconds and returns the first record whose name
        // contains the text, so a partial name such as the MAC prefix ending in "@" is enough to
        // find the _raop record.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (ServiceInfo info : AppHost.browse(type)) {
                if (info.getName().contains(name)) {
                    return info;
                }
            }
        }
        // An AssertionError fails the calling test with the type and name it waited for.
        throw new AssertionError("no " + type + " record named " + name);
    }

    @Test
    public void bootStartsTheReceiverWhichPublishesItsRecords() throws Exception {
        AppHost.wifiUp();
        // The value AppHost.broadcast returns for the boot intent must be exactly 1.
        assertEquals(1, AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        AirPlayService service = ReceiverClient.create();
        assertEquals(0, AirBuddyApp.lastErrorCode);
        // Connecting is the proof that the audio port is listening; a refused connection throws
        // and fails the test.
        new Socket(ReceiverClient.HOST, service.audioPort).close();

        // The MAC, joined with ":", must equal the _airplay deviceid; without the colons and
        // followed by "@", it starts the _raop service name.
        String mac = NetworkUtils.getMacForIp(ReceiverClient.HOST, ":");
        ServiceInfo airplay = browse("_airplay._tcp.local.", "Living Room");
        assertEquals(service.airplayPort, airplay.getPort());
        assertEquals(mac, airplay.getPropertyString("deviceid"));
        assertEquals("AppleTV3,1", airplay.getPropertyString("model"));
        // Integer.decode accepts the features value in decimal or with a 0x prefix; whatever the
        // value, bit 0x80 must be clear.
        assertEquals(0, Integer.decode(airplay.getPropertyString("features")) & 0x80);
        assertNotNull(airplay.getPropertyString("flags"));
        assertNotNull(airplay.getPropertyString("srcvers"));
        // With no password set, the record carries no pw key at all.
        assertNull(airplay.getPropertyString("pw"));
        ServiceInfo raop = browse("_raop._tcp.local.", mac.replace(":", "") + "@");
        // The name is passed as the message, so a failure shows the whole published name.
        assertTrue(raop.getName(), raop.getName().endsWith("Living Room"));
        assertEquals(service.audioPort, raop.getPort());
        assertEquals("44100", raop.getPropertyString("sr"));
        assertEquals("UDP", raop.getPropertyString("tp"));

        // A new name and the password flag are republished on CMD_MDNS_UPDATE.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Kitchen").commit();
        AirPlayPasswordPrefs.setPassword(app, "secret");
        AirPlayPasswordPrefs.setPasswordRequired(app, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("CMD_MDNS_UPDATE"));
        // Lets the service handle the local broadcast before the record is looked up under its new
        // name.
        ReceiverClient.idle();
        assertEquals("1", browse("_airplay._tcp.local.", "Kitchen").getPropertyString("pw"));

        // The port is read before stopping, so the refused connection below is attempted on the
        // exact port that was listening.
        int port = service.airplayPort;
        ReceiverClient.stop();
        // After a stop, lastErrorCode must read -1, where it read 0 while running.
        assertEquals(-1, AirBuddyApp.lastErrorCode);
        try {
            new Socket(ReceiverClient.HOST, port).close();
            fail("still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void bootLeavesTheReceiverOffWhenTurnedOff() throws Exception {
        // With enable_server_on_bootup false, the same boot broadcast must start no service at
        // all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_server_on_bootup", false).commit();
        AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void networkIsCheckedAgainUntilItHasAnAddress() throws Exception {
        // Wi-Fi is connected, but its address is not assigned yet.
        AppHost.wifiUp();
        // A fresh ShadowWifiInfo has no address set, which stands for Wi-Fi that is connected but
        // not yet assigned an address.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.startService(new Intent(app, AirPlayService.class));
        final AirPlayService service = ReceiverClient.create();
        assertFalse(AirBuddyApp.isChecked());
        // Without an address, nothing is published and mdnsServer stays null.
        assertNull(service.mdnsServer);

        // Once it has one, the next check (a second later, without a new broadcast) publishes.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ReceiverClient.HOST));
        // Only the main looper's clock moves here, and no broadcast is sent, so publishing can
        // come only from a recheck the service scheduled itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AirBuddyApp.isChecked());
        assertNotNull(browse("_airplay._tcp.local.", "Living Room"));
    }
}
