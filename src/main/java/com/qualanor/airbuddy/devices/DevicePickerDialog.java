/*
 * Shows a cancelable list dialog of AirPlay devices and keeps it filled as discovery reports them.
 * The constructor runs initialize, buildDialog, showDialog and startDiscovery in that order: first
 * the fields and placeholder rows, then the list view whose adapter wraps listItems, then the
 * DeviceScanner that calls back into onDeviceFound, onDeviceLost and reset through uiHandler.
 * Discovered devices collect in pendingDevices and are copied into listItems by refreshList. A tap
 * either restarts discovery, asks for a password, or saves the device through DeviceStore, reports
 * onPicked and dismisses the dialog.
 */
package com.qualanor.airbuddy.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.airplay.DeviceInfo;
import com.qualanor.airbuddy.view.DevicesAdapter;

import java.util.ArrayList;

public class DevicePickerDialog implements DeviceListener
{
	AlertDialog.Builder			builder				= null;
	AlertDialog					dialog				= null;

	Context						context;
	DevicesAdapter				adapter				= null;
	Handler						uiHandler;
	PickerCallback				callback;
	AirPlayManager				airPlayManager		= null;

	private ProgressBar			progressBar			= null;

	final Handler				mainHandler			= new Handler();
	/**
	 * Rows the adapter displays: either the discovered devices or a single placeholder row
	 * (refresh, scanning or empty).
	 */
	ArrayList<DeviceInfo>		listItems			= null;

	DeviceInfo					refreshItem			= null;
	DeviceInfo					scanningItem		= null;
	DeviceInfo					emptyItem			= null;
	DeviceInfo					blankItem			= null;

	/**
	 * Devices reported by discovery and not yet lost; refreshList copies them into listItems.
	 */
	ArrayList<DeviceInfo>		pendingDevices;

	/**
	 * This device's display name; discovery reports carrying this name are ignored.
	 */
	String						localName			= null;
	DeviceScanner				scanner				= null;

	/*
	 * 0I.0I.0I.0I is indicator that the item is scan item.
	 * 0R.0R.0R.0R is indicator that the item is refresh item.
	 */

	// ~ ---- ctor
	// ------------------------------------------------------------ //

	/*
	 * Creates a device picker dialog and starts discovery to devices.
	 * Found devices are put into the list through #updateList.
	 */
	public DevicePickerDialog(Context context, String localDeviceName, PickerCallback callback)
	{
		// copy external state
		initialize( context, callback );
		// create resources
		buildDialog( context );

		// ui stuff
		showDialog();

		// data stuff
		startDiscovery( context, localDeviceName );
	}

	void initialize(Context context, PickerCallback callback)
	{
		this.context = context;

		this.callback = callback;

		airPlayManager = getAirPlayManager( context );

		uiHandler = new Handler();
		pendingDevices = new ArrayList<DeviceInfo>();

		localName = NetworkUtils.getDisplayName( context );

		scanningItem = createScanningItem();
		refreshItem = createRefreshItem();
		emptyItem = createEmptyItem();
		blankItem = createBlankItem();

		// The scanner is still null at this point, so this call only empties pendingDevices.
		restartDiscovery();
	}

	void buildDialog(Context context)
	{
		builder = new AlertDialog.Builder( context );

		builder.setTitle( R.string.title_select_device );
		builder.setCancelable( true );

		// The cast means the picker must be built with an Activity as its context.
		View dlgView = ( (Activity) context ).getLayoutInflater().inflate(
				R.layout.devices_list_layout_dlg, null );

		ListView list = (ListView) dlgView.findViewById( R.id.list_devlist_view );

		View titleBar = ( (Activity) context ).getLayoutInflater().inflate(
				R.layout.devices_list_titlebar, null );

		builder.setCustomTitle( titleBar );

		progressBar = (ProgressBar) titleBar.findViewById( R.id.progressbar1 );
		scanningItem = createScanningItem();

		refreshItem = createRefreshItem();
		emptyItem = createEmptyItem();
		blankItem = createBlankItem();

		listItems = new ArrayList<DeviceInfo>();
		listItems.add( refreshItem ); // provide a list entry instantly
		adapter = new DevicesAdapter( context, listItems );

		list.setAdapter( adapter );

		builder.setView( dlgView );

		// listener

		list.setOnItemClickListener( new DeviceItemClickListener(this) );

		// dialog shell
		dialog = builder.create();

		// Whichever way the dialog closes, DialogDismissListener stops the scanner and notifies
		// the callback.
		dialog.setOnDismissListener( new DialogDismissListener(this) );

	}

	void showDialog()
	{
		dialog.show();
	}

	public void dismissDialog()
	{
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			// Clearing the field turns any later call into a no-op.
			dialog = null;
		}
	}

	void startDiscovery(Context context, String localDeviceName)
	{
		// discover devices
		scanner = new DeviceScanner( context, localDeviceName, uiHandler, this );

		scanner.start();
	}

	/**
	 * Returns the application-wide AirPlayManager, creating it on first use and storing it on
	 * AirBuddyApp so later pickers share it; the application context must be an AirBuddyApp or the
	 * cast fails.
	 */
	AirPlayManager getAirPlayManager(Context context)
	{
		AirBuddyApp app = (AirBuddyApp) context.getApplicationContext();

		if (app.airPlayManager == null)
		{
			app.airPlayManager = new AirPlayManager( app, context );
		}

		return app.airPlayManager;
	}

	/*
	 * Scan item
	 */
	DeviceInfo createScanningItem()
	{
		// Placeholder rows are DeviceInfo values with port 0 and a marker host, which
		// isScanningItem and isRefreshItem test for.
		return new DeviceInfo( context.getString( R.string.entry_device_list_status_refreshing ),
				"0I.0I.0I.0I", 0, 0 );
	}

	DeviceInfo createBlankItem()
	{
		// Uses the scanning marker, so a tap on this row is ignored just like a tap on the
		// scanning row.
		return new DeviceInfo( "", "0I.0I.0I.0I", 0, 0 );
	}

	/*
	 * Empty indicator item
	 */
	DeviceInfo createEmptyItem()
	{
		// Uses the refresh marker, so tapping the empty row also restarts discovery.
		return new DeviceInfo( context.getString( R.string.entry_device_list_empty_click_to_refresh ),
				"0R.0R.0R.0R", 0, 0 );
	}

	/*
	 * Refresh button item
	 */
	DeviceInfo createRefreshItem()
	{
		return new DeviceInfo( context.getString( R.string.entry_device_list_click_to_refresh ),
				"0R.0R.0R.0R", 0, 0 );
	}

	boolean isRefreshItem(DeviceInfo item)
	{
		// A row counts as a placeholder only when both port 0 and the marker host match.
		return item != null && item.port == 0 && item.host.contentEquals( "0R.0R.0R.0R" );
	}

	boolean isScanningItem(DeviceInfo item)
	{
		return item != null && item.port == 0 && item.host.contentEquals( "0I.0I.0I.0I" );
	}

	public void updateList(boolean closeOnEmpty)
	{
		refreshList( closeOnEmpty );
	}

	// ~ --- internal functions
	// ---------------------------------------------------------------
	private void refreshList(boolean closeOnEmpty)
	{
		// put the found into the list
		ArrayList<DeviceInfo> devices = pendingDevices;
		// With no devices, the list shows only emptyItem, which offers a refresh.
		if (devices == null || devices.size() == 0)
		{
			// add refresh button
			listItems.clear();
			adapter.notifyDataSetChanged();

			listItems.add( emptyItem );
			adapter.notifyDataSetChanged();
		}
		else
		{
			listItems.clear();
			listItems.addAll( devices );
			adapter.notifyDataSetChanged();
		}

	}

	public void showScanning()
	{
		// Replaces the whole list with the single scanning row while a new scan runs.
		listItems.clear();
		adapter.notifyDataSetChanged();

		listItems.add( scanningItem );
		adapter.notifyDataSetChanged();
	}

	//
	// --------------------
	//

	void onDeviceSelected(DeviceInfo item)
	{
		// Checks run in order: placeholder rows first, then devices flagged active, which need a
		// password; any other device completes the selection at once.
		if (isScanningItem( item ))
		{
			// nothing! because is still scanning
		}
		else if (isRefreshItem( item ))
		{
			restartDiscovery();
		}
		else if (item.active)
		{
			// PasswordConfirmListener completes the selection once a password is entered.
			askPassword(item);
		}
		else
		{
			finishSelection( item );
		}
	}

	void finishSelection(DeviceInfo item)
	{
		// A null item comes from the cancel paths; it skips saving and the callback but still
		// dismisses the dialog.
		if (item != null)
		{
			// finish callback
			// save the selected device
			DeviceStore.save( context, item );

			if (callback != null)
			{
				// onPicked runs before dismissDialog, so it still receives the open dialog.
				callback.onPicked( dialog );
			}
		}

		// deallocate stuff
		dismissDialog();
	}

	void restartDiscovery()
	{
		// Collected devices are dropped before the scanner restarts, so the list is rebuilt only
		// from new reports.
		pendingDevices.clear();
		// restart scanners
		if(scanner != null)
			scanner.refresh();
	}

	// ---- implemented methods
	// ---------------------------------------------------------------
	@Override
	public void reset()
	{
		// clear collected items
		pendingDevices.clear();

		// Called by discovery when a new scan begins; the scanning row stays until RefreshTask
		// rebuilds the list from pendingDevices.
		showScanning();

		// call update 0.5 minute later
		scheduleRefresh();
	}

	public void refreshView()
	{
		// update list
		updateList( false );
	}

	void scheduleRefresh()
	{
		// After 30000 ms, RefreshTask calls refreshView, which runs updateList(false).
		uiHandler.postDelayed( new RefreshTask(this), 30000 );
	}

	@Override
	public void onDeviceFound(DeviceInfo item)
	{
		// The name comparison ignores case, so this device's own name is skipped in any
		// capitalisation.
		if (localName.equalsIgnoreCase( item.name ) == false)
		{
			// A repeated report is merged into its existing entry instead of being added a second
			// time.
			if (mergeDevice( item ) == false)
			{
				pendingDevices.add( item );
				updateList( false );
			}
		}
	}

	@Override
	public void onDeviceLost(DeviceInfo item)
	{
		// Lost devices are matched by name only, ignoring case, and only the first match is
		// removed.
		if (localName.equalsIgnoreCase( item.name ) == false)
		{
			DeviceInfo old = findDevice( item.name );
			if (old != null)
			{
				pendingDevices.remove( old );
				updateList( false );
			}
		}
	}

	/**
	 * Returns true when an entry has the same name and host (both ignoring case), port and
	 * timestamp. The entry's active flag can only go from false to true: a first report that is
	 * inactive followed by an active one leaves the entry active.
	 */
	boolean mergeDevice(DeviceInfo item)
	{
		for (DeviceInfo entry : pendingDevices)
		{
			if (entry.name.equalsIgnoreCase( item.name ))
				if (entry.host.equalsIgnoreCase( item.host ))
					if (entry.port == item.port)
						if (entry.timestamp == item.timestamp)
						{
							if (entry.active == false)
								entry.active = item.active;

							return true;
						}
		}
		return false;
	}

	DeviceInfo findDevice(String deviceName)
	{
		for (DeviceInfo entry : pendingDevices)
		{
			// The first entry whose name matches, ignoring case, is returned; null if none
			// matches.
			if (entry.name.equalsIgnoreCase( deviceName ))
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Opens a second dialog that asks for this device's password. OK hands the typed text to
	 * PasswordConfirmListener, while Cancel and back both end the selection with null, which also
	 * dismisses the picker.
	 */
	void askPassword(final DeviceInfo device)
	{
		// show password dialog
		final View textEntryView = LayoutInflater.from( context ).inflate( R.layout.dialog_password,
				null );
		final EditText input = (EditText) textEntryView.findViewById( R.id.password );

		new AlertDialog.Builder( context ).setTitle( R.string.title_device_airplay_password ).setMessage(
				context.getString( R.string.msg_device_airplay_password ) + " " + device.name ).setView(
				textEntryView ).setPositiveButton( R.string.alert_dialog_ok,
				new PasswordConfirmListener(this, input, device) ).setNegativeButton(
				R.string.alert_dialog_cancel, new DialogNegativeListener(this) ).setOnCancelListener(
				new DialogCancelListener(this)).show();

	}

}
