/*
 * Builds a preference screen from the upnp_test XML resource and routes clicks on its entries, by
 * key, to UPnP actions. The DeviceUpdater lives on the application object and is created lazily by
 * getUpnpManager, so it outlives this activity and is shared with other code that reads
 * app.upnpServer. showUpnpDevices lists every device name from the application's registry in a
 * toast. The second test entry refreshes testUrl through the updater using the stored device name
 * filter.
 */
package com.qualanor.airbuddy.test;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.upnp.DeviceRegistry;
import com.qualanor.airbuddy.upnp.DeviceUpdater;

public class UpnpTestActivity extends PreferenceActivity {
    
    Context context = null;
    String testUrl = "";
    String pendingValue = "";		    
	private boolean upnpStarted = false;
	private ServiceConnection serviceConnection = new UpnpServiceConnection(this); 

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;        
        loadPreferences();
    }
    
    void loadPreferences() {
        addPreferencesFromResource(R.xml.upnp_test);        
    }
    
    void refreshState() {
    	
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    protected void onResume() {
	    super.onResume();

        onContentChanged();
        refreshState();
        
    }
    
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys not matched below are ignored, and returning false leaves the click to the default
        // PreferenceActivity handling.
        String key = preference.getKey();
        if (key.equals("upnp_start")) {
        	startUpnp();
        } else if (key.equals("upnp_stop")) {
            stopUpnp();
        } else if (key.equals("upnp_device_list")) {
            showUpnpDevices();
        } else if (key.equals("upnp_test1")) {
            DeviceUpdater upnpManager = getUpnpManager();
            upnpManager.applyDeviceNameFilter(this);
        } else if (key.equals("upnp_test2")) {
            DeviceUpdater upnpManager = getUpnpManager();
            upnpManager.refreshDevice(testUrl, null, getDeviceNameFilter(), -1);
        }        
        return false;
    }

    /**
     * Creates the shared DeviceUpdater on first use and stores it on AirBuddyApp, so later calls
     * from any test entry reuse the same instance.
     */
    DeviceUpdater getUpnpManager() {
        AirBuddyApp app = (AirBuddyApp) getApplicationContext();
        if (app.upnpServer == null) {
            app.upnpServer = new DeviceUpdater(app, this);
        }
        return app.upnpServer;
    }
    
    void startUpnp() {
    	
    }

    void stopUpnp() {

    }
     
    void showUpnpDevices() 
    {
    	String names = "";
    	AirBuddyApp app = (AirBuddyApp) getApplicationContext();    	
    	DeviceRegistry registry = app.getUpnp(this);
    	int count = registry.getDeviceCount();
    	// Each name is followed by a newline, so three devices produce a toast of three lines.
    	for (int i =0; i < count; i++) {
    		names += registry.getDevice(i).getName() + "\n";
    	}
        Toast.makeText(this, names, Toast.LENGTH_LONG).show();
    }

    String getDeviceNameFilter() {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);    	
    	// Falls back to "windows" when the user has not set a filter.
    	return sharedPrefs.getString("device_name_filter", "windows");
    }
}
