/*
 * Shows an about screen built from a preference XML and refills its summaries (version, device id,
 * MAC, licence state, IPv4) on every resume. Clicks are routed by preference key to the licences
 * screen, feedback email, website or upgrade purchase. Five taps on the MAC entry toggle debug
 * logging, and switching it off also logs device details and offers a log upload. On Fire TV or
 * television devices, onCreate sets evalBuild and upgradeBlocked, which silence the website and
 * feedback entries. onPostCreate puts a toolbar above the list whose navigation click goes to
 * AboutFinishListener.
 */
package com.qualanor.airbuddy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.qualanor.airbuddy.util.InstallDateResolver;
import com.qualanor.airbuddy.log.DebugLog;
import com.qualanor.airbuddy.upgrade.DemoModeManager;
import com.qualanor.airbuddy.upgrade.UpgradeManager;

import java.util.Date;

public class AboutActivity extends PreferenceActivity
{
	Context context = null;
	static String deviceUuid = null;
	static String appVersion = null;
	int unusedCounter = 0;
	/**
	 * When true, a click on the website entry does nothing; in this class it is set only by the TV
	 * check in onCreate.
	 */
	boolean evalBuild = false;
	/**
	 * When true, both the support and developer entries skip the feedback email.
	 */
	boolean upgradeBlocked = false;
	/**
	 * Counts taps on the MAC entry and returns to 0 when it reaches tapThreshold; it is an
	 * instance field, so a new activity instance starts again from 0.
	 */
	int macTapCount = 0;

	private final int tapThreshold = 5;
	/**
	 * Recomputed on every updateSummaries and read by the upgrade click, so it is false until the
	 * first onResume.
	 */
	boolean fullVersionUpgraded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		// Copies the Application's versionName, which loadVersionInfo may have given an evaluation
		// suffix; the field is static, so the last value written is shared.
		appVersion = ((AirBuddyApp) getApplicationContext()).versionName;

		// Fire TV block.

		if (NetworkUtils.isFireTvDevice() || NetworkUtils.isTelevision(this))
		{
			evalBuild = true;
			upgradeBlocked = true;
		}

		addPreferences();
	}

	void addPreferences()
	{
		// The preferences must be inflated here before updateSummaries calls findPreference in
		// onResume.
		addPreferencesFromResource(R.xml.about);
	}

	void updateSummaries()
	{
		// build_version, mac_address, upgrade_full_version_status and ipv4_address are
		// dereferenced without a null check, so the about XML must define them; only device_uuid
		// is allowed to be missing.
		Preference myPref = findPreference("build_version");
		String summaryText = "";
		// Example: in a package whose name contains ".lite", with version "1.4", the summary reads
		// "<app name> Lite 1.4".
		if (AirBuddyApp.isLite())
			summaryText = getString(R.string.app_name) + " Lite " + appVersion;
		else
			summaryText = getString(R.string.app_name) + " " + appVersion;

		myPref.setSummary(summaryText);

		myPref = findPreference("device_uuid");
		if (myPref != null)
		{
			myPref.setSummary(deviceUuid);
		}

		String addr = NetworkUtils.getLocalIpAddress();
		String mac = "";

		myPref = findPreference("mac_address");
		mac = NetworkUtils.getMacForIp(addr, ":");
		// The address is looked up with ":" as the separator; a null result shows the
		// network_inactive text instead.
		myPref.setSummary(mac == null ? getString(R.string.network_inactive) : mac); // if MAC address unsupported, mark as inactive.

		myPref = findPreference("upgrade_full_version_status");

		// Three outcomes: demo or licensed with demo active gives the prelicensed text, demo or
		// licensed without demo active gives the done text, and neither gives the not-done text.
		fullVersionUpgraded = DemoModeManager.isDemoOrLicensed(this);

		if (fullVersionUpgraded)
		{
			if (DemoModeManager.isDemoActive(this)){
				myPref.setSummary(R.string.summary_upgrade_full_version_status_upgrade_prelicensed);
	
			} else
				myPref.setSummary(R.string.summary_upgrade_full_version_status_upgrade_done);
		}
		else
			myPref.setSummary(R.string.summary_upgrade_full_version_status_upgrade_not_done);

		// A null IP is shown as an empty summary; getMacForIp above has already been given the
		// raw, possibly null, value.
		addr = (addr == null) ? "" : addr;

		myPref = findPreference("ipv4_address");
		myPref.setSummary(addr);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		onContentChanged();
		// Runs on each resume, so network and licence values that changed while the screen was
		// hidden are current when it returns.
		updateSummaries();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref)
	{
		String key;

		// Every clickable preference needs a key, because equals is called on it directly.
		key = pref.getKey();

		if (key.equals("opensource_license"))
		{
			openLicenses();
		}
		else if (key.equals("contact_support"))
		{
			if (!upgradeBlocked){
				NetworkUtils.sendFeedbackEmail(this); // Open feedback when clicked.
			}

		}
		else if (key.equals("contact_developer"))
		{
			if (!upgradeBlocked){
				NetworkUtils.sendFeedbackEmail(this); // Open feedback when clicked.
			}

		}
		else if (key.equals("app_website"))
		{
			if (!evalBuild)
				openWebsite();
		}
		else if (key.equals("build_version"))
		{

		}
		else if (key.equals("upgrade_full_version_status"))
		{
			// Only an unlicensed state opens the purchase screen, based on the value from the last
			// updateSummaries.
			if (fullVersionUpgraded == false)
				openUpgrade();
		}
		else if (key.equals("mac_address"))
		{
			// With tapThreshold 5, taps one to four only count, the fifth resets the count and
			// toggles debug, and the tenth toggles it back.
			macTapCount++;
			if (macTapCount >= tapThreshold)
			{
				macTapCount = 0;
				onMacTapped();
			}
		}

		// Returning false lets PreferenceActivity go on with its default handling for the clicked
		// entry.
		return false;
	}

	void openLicenses()
	{
		Intent intent = new Intent(context, OpenSourceLicenseActivity.class);
		context.startActivity(intent);
	}

	void openWebsite()
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_website_url)));

		try
		{
			// If no installed app handles ACTION_VIEW for the website URL, the catch shows a toast
			// instead of letting the activity crash.
			startActivity(browserIntent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, R.string.error_no_browser_found, Toast.LENGTH_SHORT).show();
		}
	}

	void onMacTapped()
	{
		toggleDebug();
	}

	void enableDebug()
	{
		DebugLog.setDebugEnabled(true);
		Toast.makeText(this, R.string.debug_enabled, Toast.LENGTH_SHORT).show();
		DebugLog.printDebug("AboutActivity", "Enable Debug");
	}

	void disableDebug()
	{
		DebugLog.setDebugEnabled(false);
		DebugLog.printDebug("AboutActivity", "Disable Debug");
		Toast.makeText(this, R.string.debug_disabled, Toast.LENGTH_SHORT).show();
	}

	void toggleDebug()
	{
		// The new state comes from the stored debug preference, not from a field here. If it was
		// off, debug is enabled. If it was on, device info is logged before disableDebug runs, and
		// then the upload dialog is shown.
		Boolean debugEnabled = DebugLog.readDebugPreference(context);

		debugEnabled = !debugEnabled;

		if (debugEnabled)
			enableDebug();

		else
		{
			logDeviceInfo();
			disableDebug();
			showUploadLogDialog();
		}
	}

	void logDeviceInfo()
	{
		String ipaddr = NetworkUtils.getLocalIpAddress();
		String macaddr = NetworkUtils.getMacForIp(ipaddr, ":");

		boolean licensed = DemoModeManager.isDemoOrLicensed(this);
		String sysInfo = NetworkUtils.describeDevice(",");
		String installer = getPackageManager().getInstallerPackageName(getPackageName());

		int appIndex = 0;
		
		// Both store lookups use index 0.
		String preferredStore = UpgradeManager.getStoreLabel(this, appIndex);
		String suggestedStore = UpgradeManager.getStoreName(this, appIndex);

		String statusExpiry = UpgradeManager.getExpiryDate(this);

		int licenseStatus = UpgradeManager.detectStoreTypeChecked(this);

		String installDate = "";

		// A null install date leaves the logged value as an empty string.
		Date idate = InstallDateResolver.getInstallDate(this.getPackageManager(), this.getPackageName());

		if (idate != null)
		{
			installDate = idate.toString();
		}

		// The labels are padded to a common width so the values line up in the log.
		DebugLog.logFiltered("AboutActivity", "App Version : " + appVersion);
		DebugLog.logFiltered("AboutActivity", "Installed   : " + installDate);
		DebugLog.logFiltered("AboutActivity", "Licensed    : " + licensed);
		DebugLog.logFiltered("AboutActivity", "Status Exp  : " + statusExpiry);
		DebugLog.logFiltered("AboutActivity", "MAC Address : " + macaddr);
		DebugLog.logFiltered("AboutActivity", "IPV4        : " + ipaddr);
		DebugLog.logFiltered("AboutActivity", "Installer   : " + installer);
		DebugLog.logFiltered("AboutActivity", "Preferred   : " + preferredStore);
		DebugLog.logFiltered("AboutActivity", "Suggested   : " + suggestedStore);
		DebugLog.logFiltered("AboutActivity", "Device Info : " + sysInfo);
	}

	void openUpgrade()
	{
		Intent intent = new Intent(this, BuyUpgradeFullVersionActivity.class);
		context.startActivity(intent);
	}

	void openUploadLog()
	{
		Intent intent = new Intent(context, UploadLogActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Stays null if the toolbar could not be inserted, and then no navigation listener is
		// attached.
		Toolbar toolbar = null;
		super.onPostCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				// On Honeycomb and later, the code climbs three parents up from the list to reach
				// the LinearLayout and inserts the toolbar at index 0. Any exception, for example
				// from a different view tree or a failed cast, is swallowed and the screen is
				// shown without a toolbar.
				LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
				toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.about_toolbar, root, false);
				root.addView(toolbar, 0); // insert at top
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			// Pre-Honeycomb: rebuild the content with the toolbar above the list.
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = null;

			try
			{
				// A first child that is not a ListView leaves content null, and the method then
				// returns without changing the layout.
				content = (ListView) root.getChildAt(0);
			}
			catch (ClassCastException e)
			{
			}

			if (root == null || content == null)
				return;

			// The list is taken out and added back after the toolbar, so the toolbar comes first
			// in the container.
			root.removeAllViews();

			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.about_toolbar, root, false);
			root.addView(toolbar);
			int height;
			TypedValue tv = new TypedValue();
			// The top padding uses the theme's actionBarSize; the fallback toolbar.getHeight() is
			// 0 until the view has been laid out.
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			else
				height = toolbar.getHeight();

			content.setPadding(0, height, 0, 0);

			root.addView(content);
		}

		if (toolbar != null)
			toolbar.setNavigationOnClickListener(new AboutFinishListener(this));
	}

	void showUploadLogDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick a button: continue goes to
		// AboutActivityUploadLogListener and no goes to AboutActivityNoopListener.
		builder.setTitle(R.string.upload_log_popup_title).setCancelable(false).setMessage(getString(R.string.upload_log_popup_msg))
				.setIcon(R.drawable.ic_dialog_info1_holo_light).setPositiveButton(getString(R.string.continue_yes), new AboutActivityUploadLogListener(this))
				.setNegativeButton(getString(R.string.continue_no), new AboutActivityNoopListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
		// Focusing and selecting the positive button means a D-pad or remote starts on "continue".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSelected(true);
	}

}
