/*
 * Runs the app's startup steps, then hands off to another screen and finishes. onCreate fills in a
 * default device name and starts AirPlayService unless the user stopped it. It may show an XBMC
 * settings dialog or a demo-expired dialog, and shows at most one of the two. When neither is
 * shown, launchHome opens the remote control or the select-action screen, depending on a
 * preference, and finishes. When a dialog is shown, the activity stays open and its button
 * listener classes take over.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.qualanor.airbuddy.airplay.AirPlayService;
import com.qualanor.airbuddy.upgrade.DemoModeManager;
import com.qualanor.airbuddy.util.InstallDateResolver;
import com.qualanor.airbuddy.log.DebugLog;

import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {

	Context activity = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		
		setContentView(R.layout.activity_license_check);

		ensureDeviceName();

		startServerIfEnabled();

		boolean deferLaunch = handleXbmcSettingsCheck();
		// The demo check is skipped while the XBMC dialog is up, so two dialogs are never stacked.
		boolean quit = !deferLaunch ? isDemoExpired() : false;
		
		initLicensing();
		
		AirBuddyApp.markBackground();

		// Only show the first page when no dialog was shown
		if (!quit && !deferLaunch) {
			launchHome();
		}
	}
	
	void initLicensing() {
		DemoModeManager.checkDemoMode(this);
		
	}

	void launchHome() {

		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("remote_as_default_launcher", false)) {
			openRemoteControl();
		} else {
			openSelectAction();
		}
		// Finishing keeps this launcher screen out of the back stack.
		finish();
	}

	/**
	 * Applies only when neither demo nor license is active. startTime is seeded from the install
	 * time, or 0 when that is unknown, which makes the difference huge and expires at once.
	 * Installed 7 h ago gives a 7 h difference, which exceeds 6 h, so startTime is reset to now,
	 * the dialog is shown and true is returned. A call within the next 6 h then returns false.
	 */
	boolean isDemoExpired() {
		boolean quit = false;

		if (!DemoModeManager.isDemoOrLicensed(this)) {
			Date installDate = InstallDateResolver.getInstallDate(getPackageManager(), getPackageName());
			long installTime = (installDate != null) ? installDate.getTime() : 0;  
			long now = new Date().getTime();
			
			AirBuddyApp app = (AirBuddyApp) activity.getApplicationContext();
			
			if (app.startTime == 0) {
				app.startTime = installTime;
			}

			long diff = (now - app.startTime);

			if ( (diff) > DEMO_INT)	{
				// Block app
				app.startTime = now;
			
				showDemoDialog();
				quit = true;
			}
		}

		return quit;
	}

	void recheckDemo() {
		// When still expired, isDemoExpired has already shown the dialog again, so nothing is
		// launched.
		if (!isDemoExpired()) {
			launchHome();
		}
	}

	// Demo interval
	private final long DEMO_INT = 6 * 60 * 60 * 1000;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_settings) {
			openSettings();	
			handled = true;
		} else if (item.getItemId() == R.id.action_about) {
			openAbout();
			handled = true;
		}
		if (!handled) {
			// Unhandled items fall through to the superclass.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Start Server unless the user stopped it
	 */
	void startServerIfEnabled() {

		if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("user_stopped_server", false)) {
			startAirPlayService();
		}
	}

	/**
	 * Make sure we always have a name of the target device. In case it was not set yet, we use the model. 
	 */
	void ensureDeviceName() {
		boolean enableAirPlay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_airplay_server", true);

		String name = PreferenceManager.getDefaultSharedPreferences(this).getString("device_name", null);
		// A missing or empty name is replaced by the device model, written synchronously with
		// commit.
		if (name == null || name.equals("")) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("device_name", Build.MODEL).commit();
		}
	}


	void startAirPlayService() {
		Intent intent = new Intent(activity, AirPlayService.class);
		activity.startService(intent);
	}


	void openAbout() {
		Intent i = new Intent(activity, AboutActivity.class);
		activity.startActivity(i);
	}

	void openSettings() {
		Intent i = new Intent(activity, SettingsActivity.class);
		activity.startActivity(i);
	}

	void openSelectAction() {
		Intent i = new Intent(activity, SelectActionActivity.class);
		activity.startActivity(i);
	}

	void openRemoteControl() {
		Intent i = new Intent(activity, RemoteControlActivity.class);
		activity.startActivity(i);
		DebugLog.printDebugSafe("MainActivity", "Starting RemoteControlActivity");
	}

	void openBuyUpgrade() {
		Intent i = new Intent(activity, BuyUpgradeFullVersionActivity.class);
		activity.startActivity(i);
	}

	void showDemoDialog() {
		// Demo alert
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

		alert_box.setTitle(R.string.demo_mode_popup_title).setMessage(DemoModeManager.getDemoModeText(this))
		.setIcon(R.drawable.ic_dialog_info1_holo_light)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.demo_mode_popup_button_buy_now), new MainBuyNowListener(this)) 
		.setNegativeButton(getString(R.string.demo_mode_popup_button_buy_later), new MainBuyLaterListener(this));

		AlertDialog alert = alert_box.create();
		alert.show();
		Button defaultButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		// Makes the buy-now button the focused and selected default.
		defaultButton.requestFocus();
		defaultButton.setSelected(true);
	}
	
	/**
	 * 
	 * @return true if activity will be launched later -> do not call other dialogs before that
	 */
	boolean handleXbmcSettingsCheck() {
		boolean deferLaunch = false;
		// Only prompts when the XBMC package is installed and the check has not been confirmed
		// before.
		if (isPackageInstalled(this, "org.xbmc.xbmc")) {
			if (!isXbmcSettingsChecked()) {
				showXbmcSettingsDialog(isProcessRunning("org.xbmc.xbmc"));
				deferLaunch = true;
			}
		}
		return deferLaunch;
	}

	void showXbmcSettingsDialog(boolean running) {
		// XBMC settings alert
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String status = getString(R.string.xbmc_installed);
		if (running) {
			status = getString(R.string.xbmc_running);
		}
		
		String msg = getString(R.string.xbmc_settings_check_popup_message);
		// Inserts the installed or running status into the message's format placeholder.
		msg = String.format(msg, status);
		
		builder.setTitle(R.string.xbmc_settings_check_popup_title).setMessage(msg)
		.setIcon(R.drawable.ic_dialog_info1_holo_light)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.xbmc_settings_check_button_positive), 
				new MainDialogDismissListener(this)) 
				.setNeutralButton(getString(R.string.xbmc_settings_check_button_neutral), 
						new MainDialogOpenXbmcListener(this))
						.setNegativeButton(getString(R.string.xbmc_settings_check_button_negative), 
								new MainDialogConfirmListener(this));

		AlertDialog alert = builder.create();
		alert.show();
		Button defaultButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		defaultButton.requestFocus();
		defaultButton.setSelected(true);
	}

	void markXbmcSettingsChecked() {
		// Once this is set, handleXbmcSettingsCheck never shows the dialog again.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("xbmc_settings_check_msg", true).commit();
	}

	boolean isXbmcSettingsChecked() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("xbmc_settings_check_msg", false);
	}

	private boolean isPackageInstalled(Context context, String packagename) {
		boolean installed = false;
		try {
			context.getPackageManager().getPackageInfo(packagename, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	void launchXbmc() {
		Intent mIntent = getPackageManager().getLaunchIntentForPackage("org.xbmc.xbmc");
		if (mIntent != null) {
			startActivity(mIntent);
		} else {
			Toast.makeText(activity, getString(R.string.failed_to_launch_xmbc), Toast.LENGTH_LONG).show();
		}

	}


	boolean isProcessRunning(String processName) {
		if (processName != null) {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> procList = manager.getRunningAppProcesses();

			for (RunningAppProcessInfo proc : procList) {
				String name = proc.processName;
				// Needs an exact match of the process name; a null name returns false.
				if (processName.equals(name)) {
					return true;
				}
			}

		}
		return false;

	}

}
