/*
 * Opens a device picker dialog for the given protocol as soon as the activity is created, provided
 * a network is connected, and closes itself without animation once the user picks a device or
 * dismisses the dialog. The activity is also the PickerCallback handed to DevicePickerDialog, so
 * picker events come back through onPicked and onDismissed.
 */
package com.qualanor.airbuddy.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.devices.DevicePickerDialog;
import com.qualanor.airbuddy.devices.PickerCallback;

public class ShowDeviceListActivity extends Activity implements PickerCallback {

    Context context;
    
	AirPlayManager   airPlayManager = null; 
	DevicePickerDialog discoveryTask = null;
	
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        context = this;
        startDiscovery("apple_mobdev2");
    }

    @Override
	public void onPicked(AlertDialog dialog) {
        finishActivity();		
	}

	@Override
	public void onDismissed(AlertDialog dialog) {
        discoveryTask = null;
        finishActivity();
	}

	void showNetworkError() 
	{
		Toast.makeText(context, getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
        Toast.makeText(context, getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
	}

	void startDiscovery(String protocol) 
	{
		if (NetworkUtils.isNetworkConnected(this)) {
			// The null check keeps a second dialog from being created while one exists;
			// onDismissed clears the field.
			if (discoveryTask == null) {
    			discoveryTask = new DevicePickerDialog(this, protocol, this);				
			}
		} else {
			showNetworkError();
		}
	}
	
    void finishActivity() {
        finish();
        overridePendingTransition(0, 0);    	
    }
}
