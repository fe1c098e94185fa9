/*
 * Shows a menu of four buttons, and tapping each one starts a different activity. On a Fire TV
 * device, as reported by NetworkUtils, onCreate sets isLicensed before calling setupButtons, and
 * that order matters because setupButtons reads the flag to give every button black text. On each
 * resume the upgrade button is hidden when DemoModeManager reports demo or licensed mode, and
 * shown otherwise. When the screen is destroyed it calls NetworkUtils.clearExternalCache.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.qualanor.airbuddy.upgrade.DemoModeManager;

@SuppressWarnings("unused")
public class SelectActionActivity extends Activity {
	
	Context context = null;
	
	Button serverSetupButton;
	Button sendContentButton;
	Button settingsButton;
	
	Button upgradeButton;
	
	/**
	 * Set to true only in onCreate, and only on a Fire TV device. It controls only the button text
	 * colour, while onResume alone decides whether the upgrade button is visible.
	 */
	boolean isLicensed = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_action);
		
		if (NetworkUtils.isFireTvDevice()) {
			isLicensed = true;
		}
		
		setupButtons();
	}
	
	void setupButtons() {
		serverSetupButton = (Button) findViewById(R.id.btn_server_setup);
		if (serverSetupButton != null && isLicensed) {
			applyButtonStyle(serverSetupButton);
		}
		// The null check above guards only the styling. The listener is attached without a check,
		// so the layout must contain each of these ids.
		serverSetupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openServerStatus();
			}
		});
		
		sendContentButton = (Button) findViewById(R.id.btn_send_content);
		if (sendContentButton != null && isLicensed) {
			applyButtonStyle(sendContentButton);
		}
		sendContentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectContent();
			}
		});
		
		settingsButton = (Button) findViewById(R.id.btn_settings);
		if (settingsButton != null && isLicensed) {
			applyButtonStyle(settingsButton);
		}
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		
		upgradeButton = (Button) findViewById(R.id.btn_upgrade);
		if (upgradeButton != null && isLicensed) {
			applyButtonStyle(upgradeButton);
		}
		upgradeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUpgrade();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetworkUtils.clearExternalCache(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	    // Checked on every resume rather than once in onCreate, so a change in licence state made
	    // while another screen was in front shows up on return.
	    if (DemoModeManager.isDemoOrLicensed(this)) {
	    	if (upgradeButton != null) {
	    		upgradeButton.setVisibility(View.GONE);
	    	}
	    }
	    else {
	    	if (upgradeButton != null) {
	    		upgradeButton.setVisibility(View.VISIBLE);
	    	}
	    }
	}

	void openServerStatus() {
		Intent showStatusIntent = new Intent(this, ServerStatusActivity.class);
		startActivity(showStatusIntent);
	}
	
	void openSettings() {
		Intent showSettingsIntent = new Intent(this, SettingsActivity.class);
		startActivity(showSettingsIntent);
	}
	
	void openUpgrade() {
		Intent showUpgradeIntent = new Intent(this, BuyUpgradeFullVersionActivity.class);
		startActivity(showUpgradeIntent);
	}
	
	void openSelectContent() {
		Intent showSelectContentIntent = new Intent(this, SelectContentActivity.class);
		startActivity(showSelectContentIntent);
	}
	
	/**
	 * Black text is the only visual difference a licensed device gets.
	 */
	void applyButtonStyle(Button button) {
        button.setTextColor(Color.BLACK);
	}

}
