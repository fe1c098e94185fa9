/*
 * Shows only a non-cancelable demo-mode dialog whose text comes from DemoModeManager, with buy-now
 * and buy-later buttons handled by listener classes. The app is marked as in the foreground when
 * the dialog is shown. On destroy it is marked as in the background and the session and demo photo
 * counters are reset to zero.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.upgrade.DemoModeManager;

public class DemoExplanationActivity extends Activity
{
	final String tag = "DemoExplanationActivity";

	AirPlayManager airPlayServer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showDemoDialog();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		AirBuddyApp.markBackground();
		// Zeros both AirBuddyApp.sessionCount and demoPhotoCount.
		AirBuddyApp.resetCounters();

	}

	void showDemoDialog()
	{
		AirBuddyApp.markForeground();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick buy now or buy later.
		builder.setTitle(R.string.demo_mode_popup_title).setCancelable(false)
				.setMessage(DemoModeManager.getDemoModeText(this))
				.setIcon(R.drawable.ic_dialog_info1_holo_light)
				.setPositiveButton(getString(R.string.demo_mode_popup_button_buy_now), new BuyNowClickListener(this))
				.setNegativeButton(getString(R.string.demo_mode_popup_button_buy_later), new BuyLaterClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
		// Focusing the buy-now button means a D-pad or remote starts on it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSelected(true);
	}

	void openBuyScreen()
	{
		startActivity(new Intent(this, BuyUpgradeFullVersionActivity.class));
	}
}
