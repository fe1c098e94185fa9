/*
 * Runs a screen with no layout of its own that lets the user pick the AirPlay target device, then
 * finishes without animation. If DeviceStore has no saved device, it goes straight to a
 * DevicePickerDialog. Otherwise it first shows a chooser listing the saved device and a "select
 * new device" row. The AirPlayManager kept on the application object is created on first use and
 * receives the saved device whenever one is loaded. The screen finishes when the user keeps the
 * current device, when either dialog reports back, or when there is no network.
 */
package com.qualanor.airbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.devices.DevicePickerDialog;
import com.qualanor.airbuddy.devices.DeviceStore;
import com.qualanor.airbuddy.devices.PickerCallback;
import com.qualanor.airbuddy.view.DevicesAdapter;

import java.util.ArrayList;

public class SelectDeviceActivity extends Activity implements PickerCallback {

	Context context;
	
	/**
	 * Static, so the list is shared across instances and outlives each one; clearDeviceList
	 * empties it before each fill.
	 */
	static ArrayList deviceList;

	AirPlayManager airPlayManager = null;

	DevicePickerDialog deviceSearch = null;

	AlertDialog.Builder dialogBuilder = null;
	AlertDialog dialog = null;

	/**
	 * Starts true so that a dismissal by the user finishes the screen. dismissChooserDialog sets
	 * it to false first, so a dismissal from code does not finish it.
	 */
	boolean dialogVisible = true;
	
	DeviceInfo currentDevice = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		airPlayManager = getAirPlayManager();

		loadCurrentDevice();
		
		if (currentDevice == null) {
			startDeviceSearch();
		}
		else {
			// select device from device chooser
			showDeviceChooser();
		}
	}

	AirPlayManager getAirPlayManager() {
		AirBuddyApp app = (AirBuddyApp) getApplicationContext();
		// Created on the first call only and stored on the application, so later calls and other
		// activities reuse the same manager.
		if (app.airPlayManager == null) {
			app.airPlayManager = new AirPlayManager(app, this);
		}
		return app.airPlayManager;
	}

	DeviceInfo loadCurrentDevice() {
		// Returns null when nothing is saved. In that case currentDevice keeps its value and the
		// manager is not touched.
		DeviceInfo device = DeviceStore.load(this);
        if (device != null) {
        	currentDevice = device;
            airPlayManager.setDevice(currentDevice);
        }
        return device;
	}
	
	@Override
	public void onPicked(AlertDialog alertDialog) {
		loadCurrentDevice();
		finishWithoutAnimation();
	}

	@Override
	public void onDismissed(AlertDialog alertDialog) {
		deviceSearch = null;
		finishWithoutAnimation();
	}
	
	void addDeviceEntry(String name, String address, int port) {
		DeviceInfo device = new DeviceInfo(name, address, port, 0);
		deviceList.add(device);
	}
	
	void populateDeviceList() {
		clearDeviceList();
		if (currentDevice != null) {
			addDeviceEntry(currentDevice.name + " " + getResources().getString(
					R.string.text_current_device), currentDevice.host, currentDevice.port);
		}
		// This row always comes last: index 1 when a current device exists, index 0 when none
		// does.
		addDeviceEntry(getResources().getString(R.string.select_new_device), "----", 0);
	}
	
	void clearDeviceList() {
		if (deviceList == null) {
			deviceList = new ArrayList();
		}
		deviceList.clear();
	}
	
	void showDeviceChooser() {
		populateDeviceList();
		buildDeviceChooser();
		showChooserDialog();
	}

	void buildDeviceChooser() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.title_select_device);
		dialogBuilder.setCancelable(true);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.applications_list_layout_dlg, null);
		ListView deviceListView = (ListView) layout.findViewById(R.id.list_app_view);
		DevicesAdapter dAdapter = new DevicesAdapter(this, SelectDeviceActivity.deviceList);
		deviceListView.setAdapter(dAdapter);
		dialogBuilder.setView(layout);

		deviceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing through this method first clears dialogVisible, so the dismiss
				// listener does not finish the activity before the choice below takes effect.
				dismissChooserDialog();
				// Position 0 is the current device only when currentDevice is set. Otherwise it is
				// the new-device row, so both branches start a search in that case.
				if (position == 0) {
					if (currentDevice == null) {
						startDeviceSearch();
					}
					else {
						// user keeps the current device
						finishWithoutAnimation();
					}
				}
				else {
					// user wants to select a new device
					startDeviceSearch();
				}
			}
		});
	}

	void showChooserDialog() {

		dialog = dialogBuilder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Also cleared here so that dismissChooserDialog does not act on a dialog that has
				// already been dismissed.
				dialog = null;
				// dismissed by the user rather than by dismissChooserDialog()
				if (dialogVisible) {
					finishWithoutAnimation();
				}
			}
		});

		dialog.show();
	}

	void dismissChooserDialog() {
		if (dialog != null) {
			dialogVisible = false;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	void showNetworkInactiveToast() {
		Toast.makeText(context, getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
		Toast.makeText(context, getString(R.string.network_inactive), Toast.LENGTH_LONG).show();
	}

	void startDeviceSearch() {
		if (NetworkUtils.isNetworkConnected(this)) {
			// At most one picker exists at a time, and onDismissed clears the field. Passing the
			// activity, which is a PickerCallback, means the result comes back through onPicked or
			// onDismissed.
			if (deviceSearch == null) {
				deviceSearch = new DevicePickerDialog(this, null, this);
			}
		} else {
			showNetworkInactiveToast();
			// Without a network the screen closes immediately after the message.
			finishWithoutAnimation();
		}
	}

	void finishWithoutAnimation() {
		finish();
		// Zero resources suppress the closing animation, matching how openSelectDevice opens this
		// screen.
		overridePendingTransition(0, 0);
	}
	
}
