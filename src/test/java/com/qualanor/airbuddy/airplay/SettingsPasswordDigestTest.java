package com.qualanor.airbuddy.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.qualanor.airbuddy.LicenseFlowTest;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.SettingsClientServerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J28: the AirPlay password set on the settings screen makes the running receiver ask for Digest. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordDigestTest {

    @After
    public void stopReceiver() throws Exception {
        ReceiverClient.stop();
    }

    @Test
    public void passwordSetInSettingsMakesTheReceiverAskForDigest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildActivity(SettingsClientServerActivity.class).setup();
        prefs.edit().putString("airplay_security", "Password").commit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_set_security_password), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        LicenseFlowTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("secret", AirPlayPasswordPrefs.getPassword(app));

        AirPlayService service = ReceiverClient.start();
        ReceiverClient sender = new ReceiverClient(service.airplayPort);
        ReceiverClient.Message reply = sender.request("POST", "/rate?value=1.000000", null, null);
        sender.close();
        assertEquals(401, reply.status());
        assertTrue(reply.header("WWW-Authenticate").startsWith("Digest "));

        prefs.edit().putString("airplay_security", "None").commit();
        assertFalse(AirPlayPasswordPrefs.isPasswordRequired(app));
    }
}
