/*
 * Drives the AirPlay security setting through SettingsClientServerActivity. Setting
 * airplay_security to "Password" must open a dialog with the security-password title. The text
 * typed into its password field, confirmed with the positive button, must be stored and make a
 * password required. Setting the value to "None" afterwards must turn the requirement off.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The AirPlay security setting: choosing a password asks for it and stores it; choosing none turns it off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSecurityPasswordTest {

    @Test
    public void securitySettingAsksForThePasswordAndStoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setup() takes the activity through create, start and resume, so it is already showing
        // when the preference changes.
        Robolectric.buildActivity(SettingsClientServerActivity.class).setup();
        // The dialog is read straight after commit, so it must be shown in response to this
        // preference change.
        prefs.edit().putString("airplay_security", "Password").commit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_set_security_password), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        // The positive button stores the typed text as the password.
        LicenseFlowTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("secret", AirPlayPasswordPrefs.getPassword(app));

        assertTrue(AirPlayPasswordPrefs.isPasswordRequired(app));

        prefs.edit().putString("airplay_security", "None").commit();
        // Choosing "None" turns off the requirement; the stored password is not checked here.
        assertFalse(AirPlayPasswordPrefs.isPasswordRequired(app));
    }
}
