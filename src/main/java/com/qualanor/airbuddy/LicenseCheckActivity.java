/*
 * Startup screen that settles licensing before the main screen opens. When
 * AirBuddyApp.streamActive is set, it marks the app licensed, starts MainActivity and finishes at
 * once. Otherwise it creates a LicenseChecker wired to a LicenseCallback, and the checker's
 * checkLicense is called from onDestroy. The helpers open MainActivity, open the store page, or
 * show a not-licensed or error dialog whose buttons go to separate listener classes.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qualanor.airbuddy.upgrade.LicenseChecker;

public class LicenseCheckActivity extends Activity {
	
	final String TAG = LicenseCheckActivity.class.getSimpleName();

	Context activity;
	
	private LicenseChecker licenseChecker;
	private com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		
		setContentView(R.layout.activity_license_check);

		// This path never creates licenseChecker, so onDestroy then skips checkLicense.
		if (AirBuddyApp.streamActive) {
			AirBuddyApp.setLicensed(true);
			startMainActivity(activity);
			((Activity) activity).finish();
		} else {
			licenseCallback = new LicenseCallback(this);
			licenseChecker = new LicenseChecker();
			licenseChecker.init(this, licenseCallback);
			licenseChecker.setCheckEnabled(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (licenseChecker != null) {
			licenseChecker.checkLicense();
		}
	}
	

	void startMainActivity(Context activity) {
		Intent i = new Intent(activity, MainActivity.class);
		activity.startActivity(i);
	}
	
	void openMarketPage(Context activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=" + activity.getPackageName())));
	}
	
	void showNotLicensedDialog() {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.app_not_licensed_popup_title)
		.setCancelable(false)
		.setMessage(activity.getString(R.string.app_not_licensed_popup_text))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(activity.getString(R.string.app_not_licensed_popup_ok), new LicenseOpenStoreListener(this)) 
		.setNegativeButton(activity.getString(R.string.app_not_licensed_popup_cancel), new LicenseDenyListener(this)) 
		.show();
	}
	
	void showLicenseErrorDialog() {
		new AlertDialog.Builder(activity)    
		.setTitle(R.string.license_check_error_popup_title)
		.setCancelable(false)
		.setMessage(activity.getString(R.string.license_check_error_popup_text))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(activity.getString(R.string.license_check_error_popup_ok), new LicenseCloseListener(this)) 
		.show();
	}	

}
