/*
 * Presents the client/server settings screen from an XML preference resource and keeps it in step
 * with the default shared preferences. On every resume and after every preference change,
 * refreshPreferences rebuilds summaries, enabled states and input limits. While resumed, the
 * activity listens for preference changes. In response it starts or stops the AirPlay service,
 * broadcasts an mDNS update command within the process, clamps the two audio frame counts against
 * each other, and drives the AirPlay password flow. onPostCreate inserts a toolbar above the
 * preference list, with a separate path for pre-Honeycomb layouts.
 */
package com.qualanor.airbuddy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualanor.airbuddy.airplay.AirPlayPasswordPrefs;
import com.qualanor.airbuddy.airplay.AirPlayService;
import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.util.RangeInputFilter;
import com.qualanor.airbuddy.upgrade.DemoModeManager;
import com.qualanor.airbuddy.volume.VolumeController;
import com.google.analytics.tracking.android.MapBuilder;

// This Activity manages the settings menu for client and server operating modes.
public class SettingsClientServerActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener{

	/**
	 * Set to this activity in onCreate; the helpers read preferences and strings through it, so
	 * they must not run before onCreate.
	 */
	Context context = null;

	/**
	 * Category handles looked up in loadPreferences; serverCategory receives the two volume
	 * preferences on every summary refresh.
	 */
	PreferenceCategory generalCategory;
	PreferenceCategory serverCategory;
	Preference volumeControlPref;
	Preference sysVolumeControlPref;

	/**
	 * Cached frame counts. updateBufferFrameSettings and the change listener reload them from
	 * preferences, and the setters overwrite them. The listener compares them to keep the decode
	 * start count at or below the buffer count.
	 */
	int audioBufferFrames = 0; 
	int audioDecodeStartFrames = 0;

	/** Called when the activity is first created. */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		VolumeController.detectDevice(this);
		loadPreferences();

		AnalyticsTracker.getTracker().set("&cd", "Settings");
	}

	void loadPreferences()
	{
		// The refresh methods expect device_name, add_fixed_text_to_device_name,
		// audio_buffer_frames and audio_decode_start_frames to exist in this resource.
		addPreferencesFromResource(R.xml.settings_client_server);
		generalCategory = (PreferenceCategory)findPreference("settings_cat_general");
		serverCategory = (PreferenceCategory)findPreference("settings_cat_server");
		
		volumeControlPref = findPreference("enable_volume_control");
		sysVolumeControlPref = findPreference("enable_sys_volume_control");
	}

	/**
	 * Runs the three refresh steps in a fixed order; called from onResume and at the end of every
	 * preference change, so summaries reflect values written by the listener's own clamping.
	 */
	void refreshPreferences(boolean removeSysVolumePref)
	{
		updateSummaries();
		updateAirplaySecuritySummary(removeSysVolumePref);
		updateBufferFrameSettings();
	}

	void updateSummaries()
	{
		Preference devicePref;
		String devName = NetworkUtils.getDeviceName(this);
		// Summary shows the name, then a localized note in parentheses on a second line.
		String summary = devName+"\n( " + getString(R.string.device_name_network) + " )";
		devicePref = findPreference("device_name");
		devicePref.setSummary(summary);

		Preference fixedTextPref = findPreference("add_fixed_text_to_device_name");
		// Adding fixed text is available only when DemoModeManager reports demo or licensed;
		// otherwise the preference is greyed out and its summary gains a parenthesised
		// demo-version note.
		if(!DemoModeManager.isDemoOrLicensed(context))
		{
			String s = getString(R.string.summary_add_fixed_text_to_device_name) + "\n( " + getString(R.string.summary_add_fixed_text_to_device_name_demo_version) + " )";
			fixedTextPref.setSummary(s);
			fixedTextPref.setEnabled(false);
		}
		else
		{
			fixedTextPref.setSummary(getString(R.string.summary_add_fixed_text_to_device_name));
			fixedTextPref.setEnabled(true);
		}

		// Both volume preferences are added to the server category again on each refresh.
		if(serverCategory != null)
		{
			if(sysVolumeControlPref != null)
				serverCategory.addPreference(sysVolumeControlPref);
			if(volumeControlPref != null)
				serverCategory.addPreference(volumeControlPref);
		}

		// System volume control is enabled only when volume control is on and the platform allows
		// system volume. Example: volume control off on a supporting platform gives a disabled
		// preference with the plain summary. On a platform without support, the summary also gets
		// the parenthesised second note.
		if(sysVolumeControlPref != null)
		{
			boolean showPref = false;
			boolean volumeControlPrefOn = VolumeController.isVolumeControlPreferenceOn(context);
			boolean platformHasRequiredSdk = VolumeController.isSystemVolumeAllowed();
			if(volumeControlPrefOn && platformHasRequiredSdk)
				showPref = true;
			if(showPref)
			{
				summary = getString(R.string.summary_enable_system_volume_control);
				sysVolumeControlPref.setSummary(summary);
				sysVolumeControlPref.setEnabled(true);
			}
			else
			{
				summary = getString(R.string.summary_enable_system_volume_control);
				if(!platformHasRequiredSdk)
				{
					String s = " ( " + getString(R.string.summary_enable_system_volume_control_2) + " )";
					summary = summary + s;
				}

				sysVolumeControlPref.setSummary(summary);
				sysVolumeControlPref.setEnabled(false);
			}
		}
	}

	/**
	 * Reloads both frame counts, then writes summaries and input filters. The decode start range
	 * ends at the current buffer count, so with 1024 buffer frames its summary reads ': 282
	 * (0-1024)' and its filter is built with bounds 0 and 1024.
	 */
	void updateBufferFrameSettings()
	{
		audioBufferFrames = getAudioBufferFrames();
		audioDecodeStartFrames = getAudioDecodeStartFrames();

		Preference pref;
		String summary = "";

		Preference framesPref = findPreference("audio_buffer_frames");
		pref = framesPref;
		EditTextPreference editTextPref = (EditTextPreference)pref;
		EditText et = editTextPref.getEditText();

		// Buffer summary shows the current value and the fixed range up to
		// MAX_AUDIO_BUFFER_FRAMES_ALLOWED, e.g. ': 1024 (0-2048)', followed by help text on a new
		// line.
		summary = getString(R.string.summary_audio_buffer_frames) + ": " + Integer.toString(audioBufferFrames) + " (0-" + Integer.toString(MAX_AUDIO_BUFFER_FRAMES_ALLOWED) + ")\n" + getString(R.string.summary_help_audio_buffer_frames);
		framesPref.setSummary(summary);
		et.setFilters(new InputFilter[]{ new RangeInputFilter("0", Integer.toString(MAX_AUDIO_BUFFER_FRAMES_ALLOWED))});

		pref = findPreference("audio_decode_start_frames");
		pref.setSummary(getString(R.string.summary_audio_decode_start_frames) + ": " + Integer.toString(audioDecodeStartFrames)
				+ " (0-" + Integer.toString(audioBufferFrames) + ")" + "\n" + getString(R.string.summary_help_audio_decode_start_frames));
		editTextPref = (EditTextPreference)pref;
		et = editTextPref.getEditText();
		et.setFilters(new InputFilter[]{ new RangeInputFilter("0", Integer.toString(audioBufferFrames))});
	}

	void updateAirplaySecuritySummary(boolean removeSysVolumePref)
	{
		// Summary is the stored value, with an explanation appended for 'None' or 'Password'.
		// Other values appear as they are, and a missing value gives an empty summary.
		String value = getAirplaySecurity();
		Preference pref = findPreference("airplay_security");
		if(pref != null)
		{
			String summary = "";
			if(value != null)
			{
				summary = value;
				if(value.equals("None"))
					summary = summary + ", " + context.getString(R.string.summary_airplay_security_none);
				else if(value.equals("Password"))
					summary = summary + ", " + context.getString(R.string.summary_airplay_security_password);
			}
			pref.setSummary(summary);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}  

	@Override protected void onPause() {
		super.onPause();
		// Unregistering here pairs with registration in onResume, so changes are handled only
		// while the activity is in the foreground.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);
		// Refreshing on every resume picks up values stored while the screen was not shown.
		onContentChanged();
		boolean removeSystemVolumePref = false;
		refreshPreferences(removeSystemVolumePref);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getTracker().set("&cd","Settings");

		// onStart runs each time the activity becomes visible; the flag limits the screen-view hit
		// to once per activity instance.
		if(!analyticsSent)
		{
			// Send a screen view.
			AnalyticsTracker.getTracker().send(MapBuilder.createAppView().build());
			analyticsSent = true;
		}
	}

	private boolean analyticsSent = false;

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if(key.equals("enable_airplay_server")) {
			// An absent value defaults to true, so the service is started unless the switch is
			// stored as off.
			Boolean airplayServerEnabled = sp.getBoolean("enable_airplay_server", true);
			if(airplayServerEnabled) 
			{
				Intent intent = new Intent(context, AirPlayService.class);
				context.startService(intent);
			} 
			else 
			{
				Intent intent = new Intent(context, AirPlayService.class);
				context.stopService(intent);
			}
		} 
		else if(key.equals("device_name")) 
		{
			// CMD_MDNS_UPDATE goes through LocalBroadcastManager, so only receivers registered in
			// this process get it.
			sendLocalBroadcast("CMD_MDNS_UPDATE");
		}
		else if(key.equals("add_fixed_text_to_device_name")) 
		{
			// Records that the user changed the fixed-text switch before broadcasting the update.
			setUserChangedFixedTextSetting(true);
			sendLocalBroadcast("CMD_MDNS_UPDATE");
		}
		else if(key.equals("enable_volume_control")) 
		{
			sendLocalBroadcast("CMD_MDNS_UPDATE");
		}
		else if(key.equals("audio_buffer_frames")) 
		{
			// A stored 0 is replaced by 1024. Then, if the buffer count is below the decode start
			// count, decode start is lowered to match. Example: buffer set to 200 with decode
			// start 282 stores decode start 200. Each setter commits to the preferences this
			// activity listens to.
			audioBufferFrames = getAudioBufferFrames();

			if(audioBufferFrames == 0)
				setAudioBufferFrames(1024);

			if(audioBufferFrames < audioDecodeStartFrames)
				setAudioDecodeStartFrames(audioBufferFrames);

		}
		else if(key.equals("audio_decode_start_frames")) 
		{
			// A stored 0 becomes 282, then anything above the cached buffer count is clamped to
			// it. Example: with 200 buffer frames, entering 0 stores 282 and then 200.
			audioDecodeStartFrames = getAudioDecodeStartFrames();
			if(audioDecodeStartFrames == 0) 
				setAudioDecodeStartFrames(282);

			if(audioBufferFrames < audioDecodeStartFrames)
				setAudioDecodeStartFrames(audioBufferFrames);
		}
		else if(key.equals("use_airplay_password"))
		{
			boolean reqd = AirPlayPasswordPrefs.isPasswordRequired(context);
			sendLocalBroadcast("CMD_MDNS_UPDATE");
		}
		else if(key.equals("airplay_security"))
		{
			// Choosing 'Password' opens the password dialog; any other stored value clears the
			// password requirement through applyAirplayPassword(null).
			String value = getAirplaySecurity();
			if(value != null)
			{
				if(value.equals("Password"))
					showSetPasswordDialog();
				else
					applyAirplayPassword(null);
			}
		}

		// Every change, including keys not matched above, ends with a full refresh.
		boolean removeSysVolumePref = false;
		refreshPreferences(removeSysVolumePref);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Returns false for every key, including 'license', so each click gets the framework's
		// default handling.
		String key = preference.getKey();
		if(key.equals("license")) 
			return false;
		return false;
	}


	void sendLocalBroadcast(String localBroadcastAction)
	{
		Intent broadcastIntent = new Intent(localBroadcastAction);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	int getAudioBufferFrames()
	{
		// Reads the string preference and trims it; empty or negative text gives 1024. Non-numeric
		// text makes Integer.parseInt throw NumberFormatException. Example: ' 512 ' returns 512,
		// '-5' returns 1024.
		int audioBufferFrames = 1024;
		String audioBufferFramesStr = PreferenceManager.getDefaultSharedPreferences(context).getString("audio_buffer_frames", Integer.toString(1024)).trim();
		if(!audioBufferFramesStr.isEmpty())
		{
			audioBufferFrames = Integer.parseInt(audioBufferFramesStr);
			if(audioBufferFrames < 0) audioBufferFrames = 1024;
		}

		return audioBufferFrames;
	}

	int getAudioDecodeStartFrames()
	{
		// Same parsing as getAudioBufferFrames, with 282 as the result for empty or negative text.
		int startFrameCount = 282;
		String startFrameCountStr = PreferenceManager.getDefaultSharedPreferences(context).getString("audio_decode_start_frames", Integer.toString(282)).trim();

		if(!startFrameCountStr.isEmpty())
		{
			startFrameCount = Integer.parseInt(startFrameCountStr);
			if(startFrameCount < 0) 
				startFrameCount = 282;
		}

		return startFrameCount;
	}

	void setAudioBufferFrames(int value)
	{
		// Updates the cached field and commits synchronously, so the comparison that follows in
		// the listener sees the new value.
		audioBufferFrames = value;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("audio_buffer_frames", Integer.toString(value)).commit();
	}

	void setAudioDecodeStartFrames(int value)
	{
		audioDecodeStartFrames = value;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("audio_decode_start_frames", Integer.toString(value)).commit();
	}

	void setUserChangedFixedTextSetting(boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("user_changed_add_fixed_text_setting",value).commit();
	}

	String getAirplaySecurity()
	{
		// Returns null when no security mode has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("airplay_security", null);
	}

	void showSetPasswordDialog()
	{
		LayoutInflater li = LayoutInflater.from(context);
		// Inflated without a parent because the dialog supplies one through setView.
		View dialogView = li.inflate(R.layout.dialog_password, null);
		final EditText password = (EditText)dialogView.findViewById(R.id.password);
		// OK, Cancel and back-press cancellation each get their own listener; the OK listener is
		// given the password field.
		new AlertDialog.Builder(context)
		.setTitle(R.string.title_set_security_password)
		.setMessage(context.getString(R.string.msg_set_security_password))
		.setView(dialogView)
		.setPositiveButton(R.string.alert_dialog_ok, new SettingsClientServerSaveListener(this, password))
		.setNegativeButton(R.string.alert_dialog_cancel, new SettingsClientServerDialogListener(this))
		.setOnCancelListener(new SettingsClientServerCancelListener(this))
		.show();
	}

	void applyAirplayPassword(String password)
	{
		// Null or empty turns the requirement off and resets the list to 'None'; otherwise the
		// password is saved before the requirement is switched on.
		if(password == null || password.isEmpty())
		{
			AirPlayPasswordPrefs.setPasswordRequired(this, false);
			setAirplaySecurityValue("None");
			return;
		}

		AirPlayPasswordPrefs.setPassword(this, password);
		AirPlayPasswordPrefs.setPasswordRequired(this, true);
	}

	void setAirplaySecurityValue(String value)
	{
		// ListPreference.setValue persists the value, which can deliver another airplay_security
		// change to the listener.
		ListPreference lp = (ListPreference) findPreference("airplay_security");
		if(lp != null)
			lp.setValue(value);
	}

	/**
	 * Upper bound shown in the buffer summary and passed to its input filter.
	 */
	protected static final int MAX_AUDIO_BUFFER_FRAMES_ALLOWED = 2048;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Layout for the toolbar inserted above the preference list on either path below.
		int toolbarResId = R.layout.settings_client_server_toolbar;

		Toolbar toolbar = null;

		// Before Honeycomb, the content view's first child must be the preference ListView; if the
		// cast fails or the child is missing, no toolbar is added.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		{
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			ListView list = null;
			try	{ list = (ListView) content.getChildAt(0); } 
			catch (ClassCastException e) { }
			if (content == null || list == null) 
				return;

			//clear all views 
			content.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(this);
			toolbar = (Toolbar) inflater.inflate(toolbarResId, content, false);
			content.addView(toolbar);		

			//add padding to list, using the action bar height when the theme defines it
			TypedValue typedValue = new TypedValue();                     
			int abHeight;
			// Top padding uses the theme's actionBarSize when it resolves, otherwise the toolbar's
			// current height.
			if(getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))
				abHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,getResources().getDisplayMetrics());
			else
				abHeight = toolbar.getHeight();
			list.setPadding(0, abHeight, 0, 0);
			content.addView(list);
		} 
		else 
		{
			//else we just add the toolbar to its parent
			LinearLayout content = null;
			try 
			{
				// From Honeycomb on, the LinearLayout three levels above the list is taken as the
				// container, and the toolbar is inserted at index 0. Any exception in this lookup
				// is swallowed, and no toolbar is added to the screen.
				content = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
				LayoutInflater inflater = LayoutInflater.from(this);
				toolbar = (Toolbar) inflater.inflate(toolbarResId, content, false);
				content.addView(toolbar, 0); //insert at top
			}
			catch (Exception e) 
			{

			}
		}

		// Navigation clicks are wired only when a toolbar was created.
		if (toolbar != null) 
		{
			toolbar.setNavigationOnClickListener(new SettingsClientServerFinishListener(this));
		}
	}

}
