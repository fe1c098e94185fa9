/*
 * Exercises the settings screens through preference clicks and shared-preference changes. Each
 * entry click is passed to onPreferenceTreeClick, and the intent it starts is read back from the
 * activity shadow. Other tests check that a television UI mode drops the share and rate entries,
 * that name and fixed-text changes send a local CMD_MDNS_UPDATE broadcast, that the server switch
 * stops and starts AirPlayService, and that the audio frame fields clear values outside their
 * limits.
 */
package com.qualanor.airbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.qualanor.airbuddy.airplay.AirPlayService;
import com.yasesprox.android.transcommusdk.TransCommuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings entries and the client/server settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The default preferences the client and server screen listens on; the tests change
        // settings by committing here.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Clicks the preference the way the framework would and returns the next started intent, or
     * null if the click started nothing.
     */
    private Intent click(SettingsActivity settings, String key) {
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Intents from the screen name an explicit component, so the class name says which screen
     * opens.
     */
    private String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachSettingsEntryDoesWhatItsClickSays() {
        // Registers a mail app for text/plain sends so the tell-a-friend chooser has a target; the
        // share intent inside the chooser is expected to name that package.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "com.google.android.gm.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The status entry starts no activity.
        assertNull(click(settings, "status"));
        Intent help = click(settings, "help");
        assertEquals(ShowHtmlWebViewActivity.class.getName(), target(help));
        assertEquals("file:///android_asset/content/help.html", help.getStringExtra("url"));
        assertEquals("file:///android_asset/content/faq.html", click(settings, "faq").getStringExtra("url"));
        assertEquals(SettingsClientServerActivity.class.getName(), target(click(settings, "client_server_settings")));
        assertEquals(AboutActivity.class.getName(), target(click(settings, "about")));
        assertEquals(BuyUpgradeFullVersionActivity.class.getName(), target(click(settings, "upgrade_full_version")));
        // Rating opens the market URI built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), click(settings, "rate_app").getDataString());
        assertEquals(SelectActionActivity.class.getName(), target(click(settings, "welcome_screen")));
        Intent share = click(settings, "tell_a_friend");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", shared.getComponent().getPackageName());
        Intent translate = click(settings, "translate_app");
        assertEquals(TransCommuActivity.class.getName(), target(translate));
        // Only the presence of ApplicationCode is checked, not its value.
        assertTrue(translate.hasExtra("ApplicationCode"));
        Intent contact = click(settings, "contact_developer");
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        assertEquals("mailto", ((Intent) contact.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
    }

    @Test
    public void televisionHidesShareAndRate() {
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // The mode is set before the activity is built, since the entries are dropped when the
        // screen is created.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(settings.findPreference("tell_a_friend"));
        assertNull(settings.findPreference("rate_app"));
        // The upgrade entry stays on television; only share and rate go.
        assertTrue(settings.findPreference("upgrade_full_version") != null);
    }

    @Test
    public void clientServerSettingsRepublishAndStartStopTheServer() {
        // A one-element array lets the anonymous receiver count into a local.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("CMD_MDNS_UPDATE"));
        // The screen must be set up before the commits below, because its reaction to preference
        // changes is what sends the broadcasts and starts or stops the service.
        Robolectric.buildActivity(SettingsClientServerActivity.class).setup();

        prefs.edit().putString("device_name", "Living room").commit();
        // LocalBroadcastManager delivers on the main looper, so idling it is what makes the count
        // rise.
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after the name change, so the next check proves that the fixed-text switch sends
        // an update of its own.
        int afterName = updates[0];
        assertTrue(afterName > 0);
        prefs.edit().putBoolean("add_fixed_text_to_device_name", false).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates[0] > afterName);
        // Changing the fixed-text switch also records that the user changed it.
        assertTrue(prefs.getBoolean("user_changed_add_fixed_text_setting", false));

        // Turning the server off stops AirPlayService, and turning it back on starts it again.
        prefs.edit().putBoolean("enable_airplay_server", false).commit();
        assertEquals(AirPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        prefs.edit().putBoolean("enable_airplay_server", true).commit();
        assertEquals(AirPlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void audioFrameFieldsRefuseValuesOutsideTheirRanges() {
        SettingsClientServerActivity settings = Robolectric.buildActivity(SettingsClientServerActivity.class).setup().get();
        EditText buffer = ((EditTextPreference) settings.findPreference("audio_buffer_frames")).getEditText();
        // 4096 is refused and the field clears itself, while 2048 is kept, so the upper limit lies
        // between the two.
        buffer.setText("4096");
        assertEquals("", buffer.getText().toString());
        buffer.setText("2048");
        assertEquals("2048", buffer.getText().toString());

        // Setting the buffer to 200 frames also sets decode-start frames to 200, and start values
        // above the buffer are then refused: 201 clears, 150 stays.
        prefs.edit().putString("audio_buffer_frames", "200").commit();
        assertEquals("200", prefs.getString("audio_decode_start_frames", null));
        EditText start = ((EditTextPreference) settings.findPreference("audio_decode_start_frames")).getEditText();
        start.setText("201");
        assertEquals("", start.getText().toString());
        start.setText("150");
        assertEquals("150", start.getText().toString());
    }
}
