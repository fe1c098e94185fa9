/*
 * A Robolectric test of the device picker that uses ReceiverClient's receiver as the device to
 * find. With no devices found, the picker's list first shows a refreshing entry and then a
 * click-to-refresh entry. Once the receiver runs under another name with a password, the receiver
 * appears with its port. Choosing it and giving the password finishes the picker and sets the
 * app's device. The choice is then read back from its saved file and shown as the current device.
 * A second test checks that with no network the picker shows a toast and closes.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.qualanor.airbuddy.airplay.AirPlayPasswordPrefs;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.airplay.ReceiverClient;
import com.qualanor.airbuddy.devices.DeviceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The device picker finds the app's own receiver over mDNS, asks its password and saves it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChoiceTest {

    /**
     * The receiver is stopped after each test so that the next one starts without it.
     */
    @After
    public void tearDown() throws Exception {
        ReceiverClient.stop();
    }

    /**
     * Entries in the picker's lists are DeviceInfo objects, placeholder messages included.
     */
    static DeviceInfo item(ListView list, int position) {
        return (DeviceInfo) list.getAdapter().getItem(position);
    }

    @Test
    public void pickerListsTheReceiverAsksItsPasswordAndTheChoiceIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's display name is captured under "Phone" before the receiver is renamed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Phone").commit();
        String phone = NetworkUtils.getDisplayName(app);
        ReceiverClient.wifiUp();
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        final ListView list = (ListView) picker.findViewById(R.id.list_devlist_view);
        // Before anything is found, the only entry is the refreshing placeholder.
        assertEquals(app.getString(R.string.entry_device_list_status_refreshing), item(list, 0).name);
        // Nothing found after 30 s: the entry offers a refresh, which scans again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(app.getString(R.string.entry_device_list_empty_click_to_refresh), item(list, 0).name);
        // Clicking the empty entry starts a new scan, and the placeholder turns back to
        // refreshing.
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.entry_device_list_status_refreshing), item(list, 0).name);

        // The app's own receiver, under another name and with a password, comes up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Living Room").commit();
        AirPlayPasswordPrefs.setPassword(app, "secret");
        AirPlayPasswordPrefs.setPasswordRequired(app, true);
        ReceiverClient.start();
        // Polls until the single entry has a port, which means its record was resolved.
        ReceiverClient.waitFor("the receiver in the list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1 && item(list, 0).port > 0;
            }
        });
        DeviceInfo found = item(list, 0);
        assertEquals(NetworkUtils.getDisplayName(app), found.name);
        assertEquals(ReceiverClient.HOST, found.host);
        // A request to the found port answers 200, so the entry leads to a live receiver.
        assertEquals(200, new ReceiverClient(found.port).request("GET", "/server-info", null, null).status());
        assertTrue(found.active);
        // Two Wi-Fi locks are held while scanning, and one is released once the scanner stops.
        assertEquals(2, shadowOf(wifi).getActiveLockCount());
        // This phone's own receiver is never listed.
        activity.deviceSearch.onDeviceFound(new DeviceInfo(phone, ReceiverClient.HOST, 7000, 0L));
        // The entry named after this phone is dropped, so the count stays at 1.
        assertEquals(1, list.getCount());

        list.performItemClick(null, 0, 0);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.password)).setText("secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReceiverClient.idle();
        assertTrue(activity.isFinishing());
        assertFalse(picker.isShowing());
        // The app's AirPlay manager now holds the chosen device.
        assertEquals(found.port, ((AirBuddyApp) app).airPlayManager.getDevice().port);
        ReceiverClient.waitFor("the scanner to stop", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(wifi).getActiveLockCount() == 1;
            }
        });

        // The saved choice, its password kept obfuscated, is read back after a restart.
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "selected_device_00.ser").toPath());
        // ISO-8859-1 maps every byte to one character, so the raw file can be searched for the
        // password text whatever its bytes are.
        assertFalse(new String(saved, "ISO-8859-1").contains("secret"));
        ((AirBuddyApp) app).airPlayManager = null;
        DeviceInfo kept = DeviceStore.load(app);
        assertEquals(found.name, kept.name);
        assertEquals(found.port, kept.port);
        assertEquals("secret", kept.token);
        // On a fresh picker, the saved device is listed first, marked as current, with the option
        // of a new device below it.
        Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        ListView chooser = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_app_view);
        assertEquals(found.name + " " + app.getString(R.string.text_current_device), item(chooser, 0).name);
        assertEquals(app.getString(R.string.select_new_device), item(chooser, 1).name);
        // Opening the picker put the saved device back into the app's manager.
        assertEquals(kept.host, ((AirBuddyApp) app).airPlayManager.getDevice().host);
    }

    @Test
    public void withoutANetworkThePickerSaysSoAndCloses() {
        // This test never calls wifiUp, so the picker finds no active network.
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        assertEquals(activity.getString(R.string.network_inactive), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
