/*
 * Lists AirPlay devices found on the network and lets the user choose one. The chosen device is
 * saved through DeviceStore, handed to the shared AirPlayManager and reported as RESULT_OK. A
 * DeviceScanner runs between onStart and onStop and reports back through the DeviceListener
 * methods. reset shows a refreshing row, onDeviceFound and onDeviceLost edit pendingDevices, and
 * each change rebuilds listItems, the list the adapter shows. A ten-second timeout posted on
 * uiHandler ends each refresh. Rows that are not devices are DeviceInfo objects with port 0 and a
 * marker host string.
 */
package com.qualanor.airbuddy.unused;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.devices.DeviceListener;
import com.qualanor.airbuddy.devices.DeviceScanner;
import com.qualanor.airbuddy.devices.DeviceStore;
import com.qualanor.airbuddy.view.DevicesAdapter;

import java.util.ArrayList;

public class DeviceSelectActivity extends ListActivity implements
		DeviceListener {

	Context context = null;
	DevicesAdapter adapter = null;

	private ImageButton refreshButton;
	private TextView refreshLabel;
	
	AirPlayManager airPlayManager = null;

	final Handler handler = new Handler();
	ArrayList listItems = null;

    Handler uiHandler;

	DeviceInfo clickToRefreshEntry = null;
	DeviceInfo refreshingEntry = null;

	DeviceInfo emptyListEntry = null;
	DeviceInfo blankEntry = null;    
	
	String localDeviceName = null;		

	/**
	 * Holds the real devices found in the current scan; listItems is rebuilt from it on every
	 * change.
	 */
	ArrayList pendingDevices; 
	
	DeviceScanner discovery = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = this;
        
        // Window features have to be requested before setContentView, which throws otherwise.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_device_select);
		airPlayManager = getAirPlayManager();
        uiHandler = new Handler();
        pendingDevices = new ArrayList();
	    localDeviceName = NetworkUtils.getDisplayName(this);        
        refreshingEntry = createRefreshingEntry();
        clickToRefreshEntry = createClickToRefreshEntry();
        emptyListEntry = createEmptyListEntry();
        blankEntry = createBlankEntry();
        
        bindViews();
		setupAdapter();
        requestRefresh(); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	    // A fresh scanner is made on every start and dropped on stop, so discovery runs only while
	    // the activity is visible. The requestRefresh in onCreate runs before this, while
	    // discovery is still null, so it only clears the list.
	    discovery = new DeviceScanner(this, "airplay", uiHandler, this);
	    discovery.start();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    if (discovery != null) {
	    	discovery.stop();
	    	discovery = null;
	    }
	}	
	
	//method to bind widgets to classes
	public void bindViews() {
		//bind views to widgets
		refreshButton = (ImageButton)findViewById(R.id.ImageButtonRefresh);
		if (refreshButton != null) {
		    refreshButton.setOnClickListener(new RefreshClickListener(this));
		}
		refreshLabel = (TextView)findViewById(R.id.refresh_cmd_text);
	}
		
	AirPlayManager getAirPlayManager() 
	{
		AirBuddyApp app = (AirBuddyApp) getApplicationContext();
        if (app.airPlayManager == null) {
        	app.airPlayManager = new AirPlayManager((AirBuddyApp) getApplicationContext(), this);
        }
        return app.airPlayManager;
	}


	DeviceInfo createRefreshingEntry() 
	{
    	return new DeviceInfo(getString(R.string.entry_device_list_status_refreshing), "0I.0I.0I.0I", 0, 0L);
	}	
	
	DeviceInfo createBlankEntry() 
	{
	   	return new DeviceInfo("", "0I.0I.0I.0I", 0, 0L);
	}
	DeviceInfo createEmptyListEntry() 
	{
	   	return new DeviceInfo(getString(R.string.entry_device_list_empty_click_to_refresh), "0R.0R.0R.0R", 0, 0L);	   	
	}

	DeviceInfo createClickToRefreshEntry() 
	{
	   	return new DeviceInfo(getString(R.string.entry_device_list_click_to_refresh), "0R.0R.0R.0R", 0, 0L);	   	
	}

	/**
	 * Both click-to-refresh rows, the initial one and the empty-list one, are recognized by port 0
	 * plus the host marker used in their create methods.
	 */
	boolean isClickToRefreshEntry(DeviceInfo entry)
	{
		if (entry != null) {
			if (entry.port == 0 && entry.host.contentEquals("0R.0R.0R.0R")) {
				return true;				
			}
		}
		return false;
	}

	/**
	 * The refreshing row and the blank row use port 0 with the other host marker and are ignored
	 * when clicked.
	 */
	boolean isPlaceholderEntry(DeviceInfo entry)
	{
		if (entry != null) {
			if (entry.port == 0 && entry.host.contentEquals("0I.0I.0I.0I")) {
				return true;				
			}
		}
		return false;
	}
	
	public void updateList(boolean animate) {
		refreshAdapter(animate);
	}

    public void setupAdapter() {
    	
    	listItems = new ArrayList();
    	listItems.add(clickToRefreshEntry);   	    	
		adapter = new DevicesAdapter(this, listItems);
		setListAdapter(adapter);
    }	
		

    private void refreshAdapter(boolean animate) {
    	// With no devices the list shows the empty-list row, which invites a refresh; otherwise it
    	// shows exactly the pending devices, in the order they were found.
    	if (pendingDevices == null || pendingDevices.size() == 0) {
	    	listItems.clear();
	        adapter.notifyDataSetChanged();	    	
	    	listItems.add(emptyListEntry);
	        adapter.notifyDataSetChanged();	    	
        }else if (pendingDevices != null && pendingDevices.size() > 0) {   	
	    	listItems.clear();
    	    listItems.addAll(pendingDevices);
	        adapter.notifyDataSetChanged();
        }
    	getListView().requestFocus();
	}
	
	public void showRefreshing() {
    	listItems.clear();
        adapter.notifyDataSetChanged();
	    listItems.add(refreshingEntry);
        adapter.notifyDataSetChanged();
	}
	
    // permit user to pick a device
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		DeviceInfo clickedDevice = (DeviceInfo) listView.getItemAtPosition(position);
		// Placeholder rows do nothing and refresh rows restart discovery. Any other row is saved,
		// made the current device and closes the activity with RESULT_OK.
		if (!isPlaceholderEntry(clickedDevice)) {
			if (isClickToRefreshEntry(clickedDevice)) {
				requestRefresh();
            } else {
            	DeviceStore.save(this, clickedDevice);
            	airPlayManager.setDevice(clickedDevice);
                setResult(RESULT_OK, null);
                finish();
            }
		}
	}

	void requestRefresh() 
	{
		pendingDevices.clear();
		if (discovery != null) {
			discovery.refresh();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	// menu handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			requestRefresh();
			handled = true;
		}
		return handled;
	}

	/**
	 * As a DeviceListener callback at the start of a scan, this hides the refresh controls, shows
	 * progress and arms the timeout that later restores them through onRefreshDone.
	 */
	@Override
	public void reset() 
	{
		pendingDevices.clear();
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		showRefreshing();
		if (refreshButton != null) {
			refreshButton.setVisibility(View.GONE);			
		}
		if (refreshLabel != null) {
			refreshLabel.setVisibility(View.GONE);
		}
		// Each reset posts its own timeout without removing earlier ones, so two resets within ten
		// seconds lead to two onRefreshDone calls.
		scheduleTimeout();
	}
 
	public void onRefreshDone()
	{
        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        updateList(false);
		if (refreshButton != null) {
		    refreshButton.setVisibility(View.VISIBLE);
		}
		if (refreshLabel != null) {
		    refreshLabel.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDeviceFound(DeviceInfo deviceInfo) 
	{
		// Devices whose name matches this device's name, ignoring case, are skipped so the phone
		// never lists itself.
		if (!localDeviceName.equalsIgnoreCase(deviceInfo.name)) {
			if (!containsDevice(deviceInfo)) {
    			pendingDevices.add(deviceInfo);
				updateList(false);
			}
		}		
	}

	@Override
	public void onDeviceLost(DeviceInfo deviceInfo)
	{
		if (!localDeviceName.equalsIgnoreCase(deviceInfo.name)) {
			// Lost devices are matched by name alone, so the first pending entry with that name is
			// removed even if its host or port differ.
			DeviceInfo entry = findDevice(deviceInfo.name);
			if (entry != null) {
   			    pendingDevices.remove(entry);			
				updateList(false);
			}
		}
	}
	
	boolean containsDevice(DeviceInfo deviceInfo)
	{
		boolean found = false;
		for (DeviceInfo entry : (ArrayList<DeviceInfo>)pendingDevices) {
		    // A device counts as already listed only when name, host, port and timestamp all
		    // match, with name and host compared ignoring case. The same device reported with a
		    // new timestamp is added again.
		    if (entry.name.equalsIgnoreCase(deviceInfo.name) && 
		    	entry.host.equalsIgnoreCase(deviceInfo.host) &&
		    	entry.port == deviceInfo.port &&
		    	entry.timestamp == deviceInfo.timestamp) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	DeviceInfo findDevice(String name)
	{
		DeviceInfo result = null;
		for (DeviceInfo entry : (ArrayList<DeviceInfo>)pendingDevices) {
		    if (entry.name.equalsIgnoreCase(name)) {
	    	    result = entry;
				break;
			}
		}
		return result;
	}

	/**
	 * 10 * 1000 milliseconds, so each scan's progress display ends after ten seconds.
	 */
	static final int AIRPLAY_DISCOVERY_TIMEOUT = 10 * 1000; 
	
	void scheduleTimeout() 
	{
		uiHandler.postDelayed(new TimeoutRunnable(this), AIRPLAY_DISCOVERY_TIMEOUT);
    }
}
