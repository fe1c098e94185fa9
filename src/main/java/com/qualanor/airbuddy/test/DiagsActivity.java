/*
 * Shows the license-check layout and at once opens ShowDeviceListActivity on top of it, with the
 * transition animation suppressed both by the intent flag and by overridePendingTransition.
 */
package com.qualanor.airbuddy.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualanor.airbuddy.R;

public class DiagsActivity extends Activity {
        
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_check);
        openDeviceList();
	}

	void openDeviceList() {
        Intent messageIntent = new Intent(this, ShowDeviceListActivity.class);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(messageIntent);
        overridePendingTransition(0, 0);
	}
}
