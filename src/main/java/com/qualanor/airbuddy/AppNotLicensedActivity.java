/*
 * Shows a screen with buy and verify buttons whose clicks go through separate listener classes.
 * verifyLicense first runs local tamper checks and records the result with
 * AirBuddyApp.setTampered. Only when no tampering is found does it disable both buttons, show a
 * non-cancelable progress dialog and start a LicenseChecker with a LicenseCallbackImpl. openMarket
 * opens the store page, swapping ".lite" for ".pro" in the package name.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.qualanor.airbuddy.upgrade.LicenseChecker;
import com.qualanor.airbuddy.upgrade.TamperDetector;

public class AppNotLicensedActivity extends Activity
{
	final String tag = "AppNotLicensedActivity";
	private LicenseChecker licenseChecker = null;
	private com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback = null;
	Button buyButton;
	Button verifyButton;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_appnotlicensed);

		buyButton = (Button) findViewById(R.id.button_buy_license);
		buyButton.setOnClickListener(new BuyButtonClickListener(this));
		verifyButton = (Button) findViewById(R.id.button_verify_license);
		verifyButton.setOnClickListener(new VerifyButtonClickListener(this));
	}

	void openMarket()
	{
	    String packageName = getPackageName();

	    // Example: "com.qualanor.airbuddy.lite" becomes "com.qualanor.airbuddy.pro"; replace
	    // changes every occurrence of ".lite".
	    if( packageName.contains( ".lite" ) )
	        packageName = packageName.replace( ".lite", ".pro" );
	    
		String uri = "market://details?id=" + packageName;

		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setData(Uri.parse(uri));
		startActivity(goToMarket);
	}

	void onBuyClicked()
	{
		verifyLicense();
	}

	void verifyLicenseOnUi()
	{
		runOnUiThread(new VerifyLicenseRunnable(this));
	}

	void showVerifying()
	{
		verifyButton.setEnabled(false);
		buyButton.setEnabled(false);
		showProgress();
	}

	void showProgress()
	{
		// Each call creates a new dialog and keeps only the latest in progressDialog, and
		// hideProgress can dismiss only that one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.license_verify_wait));
		progressDialog.show();
	}

	void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	void verifyLicense()
	{
		// When tampering is found, no progress is shown, no licence check starts and the buttons
		// stay enabled.
		if (checkStoredLicense() == false)
		{
			showVerifying();
			licenseCallback = new LicenseCallbackImpl(this);
			licenseChecker = new LicenseChecker();
			licenseChecker.init(this, licenseCallback);
		}
	}

	/**
	 * Returns true when tampering is detected; the else-if chain stops at the first check that
	 * reports it. setTampered(true) also forces demo mode on.
	 */
	boolean checkStoredLicense()
	{
		boolean tampered = false;

		TamperDetector detector = new TamperDetector(this);

		// Stop at the first check that reports tampering.
		if (detector.isDebuggable())
			tampered = true;

		else if (detector.isDexModified())
			tampered = true;

		else if (detector.isDebuggerAttached())
			tampered = true;

		else if (detector.isSignatureTampered())
			tampered = true;

		AirBuddyApp.setTampered(tampered);

		return tampered;
	}
}
