/*
 * Runs the full-version purchase screen. onCreate reads the licence status and store type, then
 * either shows an error dialog telling the user which store to reinstall from, or starts the
 * upgrade flow with billingListener. Activity results go to UpgradeManager first and reach the
 * parent only if it declines them. The upgrade manager is disposed in onDestroy. The analytics
 * screen name is set in onCreate and onStart, and an app view is sent once per activity instance.
 */
package com.qualanor.airbuddy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.upgrade.UpgradeCallback;
import com.qualanor.airbuddy.upgrade.UpgradeManager;

public class BuyUpgradeFullVersionActivity extends AppCompatActivity
{
	TextView licenseStatusView = null;
	Context context = null;

	UpgradeCallback billingListener = new BillingUpgradeCallback(this);
	/**
	 * An instance field, so a recreated activity sends the app view again.
	 */
	private boolean appViewSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_buy_license);
		licenseStatusView = (TextView) findViewById(R.id.license_status);
		
		// Get the store and status first.
		
		int licenseStatus = UpgradeManager.detectStoreTypeChecked(this);
		int storeType = UpgradeManager.getStoreType(this);

		// Traced: status 0 with store 2 shows the Amazon message; status 0 with any store other
		// than 1 or 2 shows the compatible-stores message; status 0 with store 1, or any non-zero
		// status, starts the upgrade.
		if (licenseStatus == 0 && storeType != 1)
		{
			switch (storeType)
			{
				case 1:
					showErrorDialog(R.string.upgrade_error_reinstall_from_google_play);
					break;
				case 2:
					showErrorDialog(R.string.upgrade_error_reinstall_from_amazon);
					break;
				default:
					showErrorDialog(R.string.upgrade_error_reinstall_from_compatible_stores);
					break;
			}
		}
		
		else
		{
			UpgradeManager.startUpgrade(this, billingListener);
		}
		
		AnalyticsTracker.getTracker().set("&cd", "BuyUpgradeFullVersion");	
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with startUpgrade in onCreate; it runs after super.onDestroy.
		UpgradeManager.dispose();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.getTracker().set("&cd", "BuyUpgradeFullVersion");	
		
		if (!appViewSent)
		{
			AnalyticsTracker.getTracker().send(com.google.analytics.tracking.android.MapBuilder.createAppView().build());				
			appViewSent = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If the upgrade manager doesn't handle the result, pass it on to the parent.

		if (UpgradeManager.onActivityResult(requestCode, resultCode, data) == false)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void showErrorDialog(int message)
	{
		// Uses the context field, which onCreate sets to this, so the dialog must not be shown
		// before onCreate runs.
		new AlertDialog.Builder(context)
				.setTitle(R.string.license_check_error_popup_title)
				.setCancelable(false)
				.setMessage(context.getString(message))
				.setIcon(R.drawable.ic_dialog_info1_holo_light)
				.setPositiveButton(context.getString(R.string.license_check_error_popup_ok), new ErrorDialogOkListener(this))
				.show();
	}

}
