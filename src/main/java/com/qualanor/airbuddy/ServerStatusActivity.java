/*
 * Shows whether the AirPlay server is running, which network and address it is reached on, and
 * start and stop controls for it. Server state comes from the app-wide error code in AirBuddyApp,
 * where -1 means stopped and 0 means waiting for connections. refreshAll rebuilds each part of the
 * screen and writes a view only when its input has changed since the last pass. onStart starts a
 * 10-second refresh cycle through the Handler, and onStop sets the stopped flag so that
 * scheduleRefresh posts nothing more. The start and stop buttons drive AirPlayService and record
 * in shared preferences whether the user stopped it.
 */
package com.qualanor.airbuddy;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualanor.airbuddy.airplay.AirPlayService;

import java.util.List;

/** Status page: shows the AirPlay server state and start/stop controls. */
public class ServerStatusActivity extends AppCompatActivity {
	TextView statusText;
	LinearLayout musicPlaybackLayout;
	LinearLayout backgroundMsgLayout;
	TextView deviceNameText;
	
	Button launchPlayerButton;
	Button stopPlaybackButton;
	
	Button startServerButton;
	Button stopServerButton;
	
	Handler handler;
	
	Context context = null;
	String bulletPrefix = "* ";
	
	/**
	 * Set only on Fire TV devices in onCreate; when true, initViews gives each control button
	 * black text.
	 */
	boolean restricted = false;
	
	/**
	 * The text last written to statusText, so updateStatusText can skip setText when nothing
	 * changed.
	 */
	private String lastStatusText = "";
	/**
	 * Starts as the opposite of the current playback flag, so the first updateMusicLayout call
	 * always sees a change and sets the layout's visibility.
	 */
	private boolean musicPlaybackWasOn = false;
	private int lastServerState = -1;
	/**
	 * Set in onStop and onDestroy and cleared in onStart; while true, scheduleRefresh neither
	 * refreshes nor posts another update.
	 */
	private boolean stopped = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_server_status);
		this.handler = new Handler();
		musicPlaybackWasOn = (!AirBuddyApp.airPlayRunning);
		
		// offset so that the first refresh always updates the buttons
		lastServerState = getServerState()+800;
		
		// The Fire TV check must run before initViews, which reads restricted to style the
		// buttons.
		if (NetworkUtils.isFireTvDevice())
			restricted = true;
		
		// get controls
		initViews();
		
		// refresh status
		refreshAll();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		stopped = false;
		
		// Refreshes at once and then posts the next update 10 seconds later.
		scheduleRefresh();
		// The background message is hidden on each start, and a runnable is posted to run 20
		// seconds later.
		setBackgroundMsgVisible(false);
		scheduleBackgroundMsg();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// adjust music layout
		updateMusicLayout();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		
		stopped = true;
		// Clears pending handler messages with code 0 as the activity leaves the screen.
		handler.removeMessages(0);
	}
	@Override
	protected void onDestroy() {
		stopped = true;
		
		super.onDestroy();
	}

	void initViews() {
		// status text
		statusText = (TextView) findViewById(R.id.tv_server_status);
		
		// name
		deviceNameText = (TextView) findViewById(R.id.tv_device_name);
		
		// launch player button
		launchPlayerButton = (Button) findViewById(R.id.btn_launch_player);
		// Fire TV devices get black button text.
		if (launchPlayerButton!=null && restricted)
			setButtonStyle(launchPlayerButton);
		launchPlayerButton.setOnClickListener(new ServerStatusLaunchPlayerClickListener(this));
		
		// stop playback button
		stopPlaybackButton = (Button) findViewById(R.id.btn_stop_playback);
		if (stopPlaybackButton!=null && restricted)
			setButtonStyle(stopPlaybackButton);
		stopPlaybackButton.setOnClickListener(new ServerStatusQuitSessionListener(this));
		
		startServerButton = (Button) findViewById(R.id.btn_start_server);
		if (startServerButton!=null && restricted)
			setButtonStyle(startServerButton);
		startServerButton.setOnClickListener(new ServerStatusStartClickListener(this));
		
		stopServerButton = (Button) findViewById(R.id.btn_stop_server);
		if (stopServerButton!=null && restricted)
			setButtonStyle(stopServerButton);
		stopServerButton.setOnClickListener(new ServerStatusStopServerClickListener(this));
		
		// music playback layout
		musicPlaybackLayout = (LinearLayout) findViewById(R.id.lyt_music_playback_status);
		backgroundMsgLayout = (LinearLayout) findViewById(R.id.lyt_server_background_msg);
	}
	
	/**
	 * The app-wide last error code is the server state: -1 is stopped, 0 is waiting for
	 * connections, and -2, -3 and -4 are start failures.
	 */
	int getServerState() {
		return AirBuddyApp.lastErrorCode;
	}
	
	/**
	 * Builds a bulleted, newline-separated status text. For state 0 on Wi-Fi it gives three lines:
	 * the network with its SSID, the local IP address and the waiting message. With state -1 it
	 * gives only the stopped line.
	 */
	String buildStatusText() {
		// detect state
		Boolean xbmcInstalled = false;
		Boolean xbmcRunning = false;
		
		String unknownNetwork = "<" + getString(R.string.unknown) + ">";
		String network = unknownNetwork;
		
		Boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_airplay_server", true);
	
		int state = getServerState();
		
		// determine status text
		String statusText = "";
		// Any state other than -1 counts as started, including the failure codes, so network
		// details are shown even when a component failed.
		if (state!=-1) {
			// network name
			if (AirBuddyApp.getInstance().networkTypeName.equals("unknown")) {
				statusText = bulletPrefix + getString(R.string.network_inactive);
			} else {
				
				// An empty SSID means a network with no Wi-Fi name, so the type is followed by the
				// generic word for network instead of the SSID in parentheses.
				if (AirBuddyApp.getInstance().wifiSsid.equals(""))
					network = AirBuddyApp.getInstance().networkTypeName + " " + getString(R.string.network);
				else
					network = AirBuddyApp.getInstance().networkTypeName + " ( " + AirBuddyApp.getInstance().wifiSsid + " )";
				
				statusText = bulletPrefix + getString(R.string.connected_to) + " " + network;
				
				// network address
				String localAddress = NetworkUtils.getLocalIpAddress();
				if (localAddress!=null) {
					statusText += "\n" + bulletPrefix + getString(R.string.ip_address) + " " + localAddress;
				}
				
				// server state 
				
				if (state==0)
					statusText += "\n" + bulletPrefix + getString(R.string.airplay_waiting_connections);
				else if (state==-2)
					statusText += "\n" + bulletPrefix + getString(R.string.airplay_http_server_failed_to_start);
				else if (state==-3)
					statusText += "\n" + bulletPrefix + getString(R.string.airtunes_failed_to_start);
				else if (state==-4)
					statusText += "\n" + bulletPrefix + getString(R.string.jmdns_failed_to_init);
			}
			
			// XBMC installed?
			xbmcInstalled = isPackageInstalled(this, "org.xbmc.xbmc");
			// The running-process check is done only when the package is installed, and a running
			// instance adds one more line.
			if (xbmcInstalled) {
				xbmcRunning = isProcessRunning("org.xbmc.xbmc");
				
				if (xbmcRunning) {
					statusText += "\n" + bulletPrefix + getString(R.string.xbmc_running_disable_airplay_msg);
				}
			}
			
		} else {
			statusText += bulletPrefix + getString(R.string.server_stopped);
		}
		
		return statusText;
	}
	
	/**
	 * Buttons are updated first, so they reflect the same server state that the status text is
	 * built from.
	 */
	void refreshAll() {
		// update buttons if needed
		updateButtonsIfChanged();
		updateStatusText();
		updateDeviceName();
		updateMusicLayout();
	}
	/**
	 * Both buttons stay disabled until a later refresh sees a server state different from
	 * lastServerState.
	 */
	void disableButtons() {
		startServerButton.setEnabled(false);
		stopServerButton.setEnabled(false);
	}
	void updateButtonsIfChanged() {
		int state = getServerState();
		// lastServerState starts 800 above the first reading, so the first call always enters
		// here. For example, a state of -1 gives 799, which differs from -1.
		if (lastServerState!=state) {
			updateButtons(state);
			lastServerState=state;
		}
	}
	void updateDeviceName() {
		if (deviceNameText!=null) {
			String friendlyName = NetworkUtils.getDisplayName(this);
			if (friendlyName!=null)
				deviceNameText.setText(friendlyName);
		}
	}
	void updateStatusText() {
		if (statusText!=null) {
			String newText = buildStatusText();
			
			// The comparison ignores case, so a new text that differs only in letter case is not
			// written.
			if (!lastStatusText.equalsIgnoreCase(newText)) {
				// if changed, set
				statusText.setText(buildStatusText());
				
				lastStatusText = newText;
			}
		}
	}
	
	void updateMusicLayout() {
		if (musicPlaybackLayout==null)
			return;
		
		// if play state changed
		boolean playbackOn = AirBuddyApp.airPlayRunning;
		
		if (musicPlaybackWasOn!=playbackOn) {
			musicPlaybackWasOn = playbackOn;
			// When playback starts, the layout is shown only if the "music_play_in_background"
			// preference is on (default true). The stored flag still changes, so an off preference
			// keeps the layout hidden until playback stops and starts again.
			if (!playbackOn) {
				// playback stopped
				this.musicPlaybackLayout.setVisibility(View.GONE);
			} else {
				// playback started
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("music_play_in_background", true))
					musicPlaybackLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	void openMusicPlayer() {
		Intent intent = new Intent(this, MusicPlayerActivity.class);
		startActivity(intent);
	}
	
	void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		if (broadcastManager!=null)
			broadcastManager.sendBroadcast(intent);
	}
	
	void scheduleRefresh() {
		// 10 seconds
		if (!stopped) {
			refreshAll();
			// Runs only while the activity is not stopped, so no new update is posted after
			// onStop.
			handler.postDelayed(new ServerStatusUpdateRunnable(this), 10000);
		}
	}
	
	void setBackgroundMsgVisible(boolean visible) {
		if (backgroundMsgLayout!=null) {
			if (visible) {
				backgroundMsgLayout.setVisibility(View.VISIBLE);
			} else {
				backgroundMsgLayout.setVisibility(View.GONE);
			}
		}
	}
	
	void scheduleBackgroundMsg() {
		// 20 seconds
		handler.postDelayed(new ServerStatusBackgroundMsgRunnable(this), 20000);
	}
	
	/**
	 * Asks the user to confirm stopping the server. The Yes and No buttons each get their own
	 * listener that receives this activity.
	 */
	void showStopConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.title_confirm_stop_server)
    		.setMessage(getString(R.string.msg_confirm_stop_server))
    		.setIcon(R.drawable.ic_dialog_info1_holo_light)
    		.setPositiveButton(getString(R.string.continue_yes), new ServerStatusConfirmDialogListener(this))
			.setNegativeButton(getString(R.string.continue_no), new ServerStatusNoOpDialogListener(this));

		// create alert dialog
		AlertDialog alertDialog = builder.create();

		// show it
		alertDialog.show();
		
		// set focus
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
		// Focus and selection go to No, so a key press on a TV remote does not stop the server by
		// default.
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setSelected(true);
	}
	
	/**
	 * The "user stopped" flag is cleared before the service starts, so the service never starts
	 * while the flag is still set.
	 */
	void startServer() {
		disableButtons();
		
		setUserStopped(false);
		
		startService(new Intent(this, AirPlayService.class));
	}
	
	void stopServer() {
		disableButtons();
		
		// The flag is written only after stopService has been called.
		stopService(new Intent(this, AirPlayService.class));
		setUserStopped(true);
	}
	
	/**
	 * Writes synchronously with commit. Clearing removes the key rather than storing false, so
	 * later readers get their own default.
	 */
	void setUserStopped(boolean stopped) {
		if (stopped)
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("user_stopped_server", true).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("user_stopped_server").commit();
	}
	
	void setButtonStyle(Button button) {
		button.setTextColor(Color.BLACK);
	}

    //
    // package and process utilities
    //

    private boolean isPackageInstalled(Context context, String pkg) {
		boolean hasApp;
		try {
			@SuppressWarnings("unused")
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
			hasApp = true;
		} catch (PackageManager.NameNotFoundException e) {
			hasApp = false;
		}
		return hasApp;
	}

    /**
     * Matches the exact process name against each running app process as reported by
     * ActivityManager. A null name returns false.
     */
    boolean isProcessRunning(String processName) {
		if (processName !=null) {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (processName.equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only -1 enables Start. Every other state, failures included, enables Stop, so the user can
	 * stop a server that failed to start.
	 */
	void updateButtons(int state) {
		if (startServerButton==null || stopServerButton==null)
			return;
		
		// server stopped, enable start, disable stop
		if (state==-1) {
			startServerButton.setEnabled(true);
			stopServerButton.setEnabled(false);
		} else {
			startServerButton.setEnabled(false);
			stopServerButton.setEnabled(true);
		}
	}
}
