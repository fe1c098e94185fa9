/*
 * Full-screen video player screen driven by MP_LOAD, MP_PLAY, MP_PAUSE, MP_STOP, MP_SEEK and
 * MP_QUIT commands. They arrive as the launch or new intent, or as local broadcasts to the
 * MediaPlayerReceiver it registers. dispatchIntent routes each command to the
 * MediaPlaybackController built in onCreate. Each step answers with STATUS_UPDATE_MP_* broadcasts
 * tagged with the last session id. The stopped flag makes the stopped status go out once per load.
 * In demo mode a DemoTimerHandler restarts on every load, and showDemoDialog offers the upgrade.
 */
package com.qualanor.airbuddy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.config.TimingConfig;
import com.qualanor.airbuddy.log.DebugLog;
import com.qualanor.airbuddy.upgrade.DemoModeManager;
import com.qualanor.airbuddy.view.MyVideoView;

import java.lang.reflect.Method;

public class VideoPlayerActivity extends Activity {
	/**
	 * Set to the latest created activity in onCreate and used as the Context for toasts, the
	 * controller, preferences and the upgrade screen.
	 */
	static Context instance=null;
	
	
	/**
	 * Null outside demo mode and after cancelDemoTimer; startDemoTimer creates a timer only while
	 * this is null.
	 */
	private DemoTimerHandler demoTimer=null;

	// store value x_apple_session_id (may be null)
	String sessionId=null;

	// name of the client, shown to the user as a toast
	String clientName=null;
	
	/**
	 * Null while unregistered; attachReceiver and detachReceiver use that as the registered flag.
	 */
	BroadcastReceiver receiver;
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Held so cleanUp can cancel the demo dialog if it is still up.
	 */
	AlertDialog demoDialog=null;

	/**
	 * URI of the media to play, taken from the load intent
	 */
	Uri mediaUri;
	

	/**
	 * start_time_mark of the last load, in seconds, with a default of 0.
	 */
	double startTimeMark=0;
	/**
	 * initial_playback_rate of the last load, passed to the controller's play, with a default of
	 * 1.0.
	 */
	double playbackRate=1.0;
	/**
	 * user_message of the last load, shown as a toast only when present.
	 */
	String userMessage=null;
	
	/**
	 * Created once in onCreate and never reset in this class.
	 */
	MediaPlaybackController player;

	/**
	 * Starts false, so a stop before any load still broadcasts the stopped status once.
	 */
	boolean stopped=false;
	private boolean mState;
	
	View decorView=null;
	
	
	ImageView playButton=null;
	boolean unusedOption=false;
	
	/**
	 * When true, onPause and onResume pause and resume the player along with the activity.
	 */
	boolean pauseOnLifecycle=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		
		// Must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window flag hides the status bar on every version; hideSystemUi adds immersive mode
		// on KitKat and later.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The display stays awake while this window is visible, so it does not sleep during
		// playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// This layout will show the video player view.
		
		setContentView(R.layout.activity_mediaplayer);
        // Kept for hideSystemUi, which sets the immersive flags on it.
        decorView = getWindow().getDecorView();

        final MyVideoView vv=(MyVideoView) findViewById(R.id.MyVideoView);
        final ProgressBar pb=(ProgressBar) findViewById(R.id.progress);
        
        playButton=(ImageView) findViewById(R.id.imgview_play);
        
        if (DeviceQuirks.requiresPauseOnLifecycle()) { 
        	pauseOnLifecycle=true;
        }
        
        // Progress bar and play button start hidden until buffering or the playback state shows
        // them.
        pb.setVisibility(View.INVISIBLE);
        if (playButton!=null)
        	playButton.setVisibility(View.INVISIBLE);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        // The layout may have no play button, so every use is null-checked.
        if (playButton!=null)
        	playButton.setOnClickListener(new MediaPlayerStopClickListener(this));
		
        // Completion and error go to listeners that hold this activity, not to the controller.
        vv.setOnCompletionListener(new MediaPlayerCompletionListener(this));
        vv.setOnErrorListener(new MediaPlayerErrorListener(this));
        
		// The controller gets the same view, bar and play button, plus the broadcast manager it
		// uses to send status.
		player=new MediaPlaybackController(instance,vv,pb,localBroadcastManager,playButton);
		
		// startDemoTimer does nothing outside demo mode.
		startDemoTimer();
		checkLicense();
		
		// Sets the tracker's screen name (&cd) so later hits are attributed to this screen;
		// onStart sets it again on each return.
		AnalyticsTracker.getTracker().set("&cd", "MediaPlayer");
	}
	
	/**
	 * Keeps a prepared MediaPlayer in the playback controller.
	 */
	void attachMediaPlayer(MediaPlayer mp) {
		// Does nothing until the controller exists.
		if (player!=null)
			player.mediaPlayer=mp;
	}
	
	void markWorkaroundDone() {
		// commit writes synchronously, so the flag is on disk before the method returns.
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("playback_workaround_2020",true).commit();
	}
	
	/**
	 * clear and re-set the system UI visibility via reflection
	 */
	void refreshSystemUi() {
		// Below Honeycomb the method returns without touching the UI flags.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			View v=getWindow().getDecorView();

			// setSystemUiVisibility is looked up by reflection, so it is not linked directly on older devices
			Method m;
			try {
				m = View.class.getMethod("setSystemUiVisibility", new Class[] { int.class });

				// Clearing to VISIBLE before setting LOW_PROFILE makes the change take effect even
				// if LOW_PROFILE was already set; any reflection failure is ignored.
				m.invoke(v,new Object [] { View.SYSTEM_UI_FLAG_VISIBLE }); 
				m.invoke(v,new Object [] { View.SYSTEM_UI_FLAG_LOW_PROFILE }); 
			} catch (Exception e) {
				// method not available: ignore
			} 
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
	    if (hasFocus) {
	    	// Refresh runs first and sets LOW_PROFILE; on KitKat and later hideSystemUi then
	    	// replaces all flags with the immersive set.
	    	refreshSystemUi();
	    	hideSystemUi();
	    }
	}
	
	@SuppressLint("NewApi") private void hideSystemUi(){
	    // The immersive sticky flag needs KitKat, so older devices keep only the window's
	    // fullscreen flag.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
	    	decorView.setSystemUiVisibility(
	                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	    }
	}
	
	
	void attachReceiver() {
		// onStart runs on every return to the foreground; the null check keeps the receiver from
		// being registered twice.
		if (receiver==null) {
			IntentFilter intentFilter=new IntentFilter();

			// These action strings are the same ones dispatchIntent compares against.
			intentFilter.addAction("MP_LOAD");
			intentFilter.addAction("MP_PLAY");
			intentFilter.addAction("MP_PAUSE");
			intentFilter.addAction("MP_STOP");
			intentFilter.addAction("MP_SEEK");
			intentFilter.addAction("MP_QUIT");
			
			intentFilter.addAction("MP_PLAYBACK_INFO");

			receiver=new MediaPlayerReceiver(this);
			localBroadcastManager.registerReceiver(receiver,intentFilter);
		}
	}

	void detachReceiver() {
		if (receiver!=null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			// Reset so that attachReceiver can register again.
			receiver=null;
		}
	}
	
	/**
	 * Takes session id, client name, media URI, start time, playback rate and user message from the intent
	 */
	void handleLoadIntent(Intent intent) {
		
		// Read from the x_apple_session_id extra; null when absent.
		String theSessionId=intent.getStringExtra("x_apple_session_id");
		
		// A load without a session id keeps the previous one, so status broadcasts keep their last
		// known id.
		if (theSessionId!=null) {
			sessionId=theSessionId;
			if (player!=null) {
				player.setSessionId(sessionId);
			}
		}
		
	    // The client name is read on every load, with or without a media URI.
	    showClientName(intent, this);
		
		// Null when the intent carries no data; session id and client name are still updated
		// above.
		mediaUri=intent.getData();
		
		// Start time, rate and message are only read, and playback only started, when the intent
		// carries a data URI; defaults are 0 seconds and rate 1.0.
		if (mediaUri!=null) {
			
			startTimeMark=intent.getDoubleExtra("start_time_mark", 0);
			playbackRate=intent.getDoubleExtra("initial_playback_rate", 1.0);
			userMessage=intent.getStringExtra("user_message");

			showToast(userMessage);
			
			startPlayback();
		}
	}
	
	void startPlayback() {
			
		if (player!=null) {
			// The double start mark is narrowed to float for the controller, and the URI is passed
			// as a string.
			player.play(mediaUri.toString(),(float)startTimeMark,playbackRate);
			stopped=false;
			
			// Cancel first, because startDemoTimer only creates a timer when none exists; each new
			// load restarts the full demo interval.
			cancelDemoTimer();
			startDemoTimer();
			
			// Each load is acknowledged here; onStart and onNewIntent send the same status again
			// after dispatch.
			broadcastStatus("STATUS_UPDATE_MP_READY");
		}
	}

	void showClientName(Intent intent,Context context) {
    	// Only a non-null name replaces the stored one; otherwise the previous name is kept and no
    	// toast is shown.
    	String clientName_=intent.getStringExtra("x_apple_client_name");
		if (clientName_!=null) {
			clientName=clientName_;
	    	Toast.makeText(context, clientName, Toast.LENGTH_LONG).show();
			Toast.makeText(context, clientName, Toast.LENGTH_LONG).show();
		}
    }
	
	void showToast(String text) {
		if (text!=null) {
			Toast.makeText(instance,text,Toast.LENGTH_LONG).show();
		}
	}

	void dispatchIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			// Every dispatched action is logged, including null.
			DebugLog.printDebugSafe("MediaPlayerActivity", "Intent."+"ACTION"+": "+action);
			// An intent without an action, such as the launch intent, is handled as a load.
			if (action==null) {
				handleLoadIntent(intent);
			} else if (action.equals("MP_LOAD")) {
				handleLoadIntent(intent);
			} else if (action.equals("MP_PLAY")) {
				if (player!=null)
					player.resumePlayback();
			} else if (action.equals("MP_PAUSE")) {
				if (player!=null)
					player.pausePlayback();
			} else if (action.equals("MP_STOP")) {
				// Stop and quit are handled alike: playback stops, and the screen closes only when
				// the app is not in the foreground.
				stopPlayback();
				finishIfInactive();
			} else if (action.equals("MP_SEEK")) {
				// A seek without a seconds_to_seek extra seeks to 0.
				double seconds=intent.getDoubleExtra("seconds_to_seek", 0);
				if (player!=null)
					player.seekTo((float)seconds);
			} else if (action.equals("MP_QUIT")) {
				stopPlayback();
				finishIfInactive();
			} else if (action.equals("MP_PLAYBACK_INFO")) {
				if (player!=null) {
				}
			}
		}
	}
	
	
	void broadcastStatus(String action) {
		// The status string is itself the broadcast action, for example STATUS_UPDATE_MP_READY.
		Intent returnIntent=new Intent(action);
		
		// The session id is attached only once one has been received.
		if (sessionId!=null) {
			returnIntent.putExtra("x_apple_session_id", sessionId);
		}
		localBroadcastManager.sendBroadcast(returnIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registers first, then handles the current intent (the launch intent, or null after
		// onStop, which dispatchIntent ignores), then announces readiness.
		attachReceiver();
		dispatchIntent(getIntent());
		broadcastStatus("STATUS_UPDATE_MP_READY");
		
		// Cleared again in onStop and onDestroy.
		AirBuddyApp.mediaPlayerActive = true;
		
		AnalyticsTracker.getTracker().set("&cd", "MediaPlayer");
		
	}
	
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Dispatched before setIntent, so getIntent() still returns the previous intent while the
		// new one is handled.
		dispatchIntent(intent);
		
		setIntent(intent);
		
		broadcastStatus("STATUS_UPDATE_MP_READY");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleared before cleanUp runs, so the flag is already off while playback stops.
		AirBuddyApp.mediaPlayerActive = false;
		
		// cleanUp stops playback before the receiver is removed and before the destroyed status
		// goes out. After onStop has already stopped, the stopped flag keeps the stopped status
		// from going out twice.
		cleanUp(); 

		detachReceiver();
		broadcastStatus("STATUS_UPDATE_MP_DESTROYED");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AirBuddyApp.mediaPlayerActive = false;
		
		// Clears the intent so that a later onStart after coming back from the background
		// dispatches null and does not reload the last media.
		setIntent(null);
		
		// Every trip to the background stops playback, and the stopped status goes out if it has
		// not already for this load.
		stopPlayback();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only on devices that require it is playback paused and resumed with the activity
		// lifecycle; otherwise it keeps going while paused.
		if (pauseOnLifecycle) {
			// player is used without a null check; onCreate sets it before onResume can run.
			player.resumePlayback();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (pauseOnLifecycle) {
			player.pausePlayback();
		}
	}
	
	/**
	 * Swallow all key events except the back key
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only back reaches the default handling; every other key is consumed so remote or
		// hardware keys cannot affect playback.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			return super.onKeyUp(keyCode, event);
		} else {
			return true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Must match onKeyUp, because back is handled on key up only when the key down was passed
		// on as well.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}
	
	void finishIfInactive() {
		// When the app is in the foreground the activity stays open after stop or quit.
		if (!AirBuddyApp.inForeground) {
			finish();
		}
	}
	
	/**
	 * Stop the player and cancel the demo dialog if it is shown
	 */
	void cleanUp() {
		stopPlayback();
		if (demoDialog!=null) {
			// The reference is dropped after cancel, so a later cleanUp does not touch the dialog
			// again.
			demoDialog.cancel();
			demoDialog=null;
		}

		// Called on every cleanup, which means from onDestroy.
		AirBuddyApp.markBackground();
	}

	
	void stopPlayback() {
		// Every stop path comes here: onStop, cleanUp, MP_STOP and MP_QUIT.
		stopPlayerAndNotify(true);
	}
	
	/**
	 * stop the player and broadcast the stopped state once
	 */
	void stopPlayerAndNotify(boolean notifyListeners) {
		
		if (player!=null) {
			
			// markStopped runs on every stop, even repeated ones; only the broadcast below is
			// limited to once per load.
			player.markStopped();
		}
		
		// The demo timer is cancelled with the playback; startPlayback starts a fresh one on the
		// next load.
		cancelDemoTimer();
		
		// The flag is cleared by each load (startPlayback), so STATUS_UPDATE_MP_STATE_STOPPED goes
		// out once a load, however often stop is reached from onStop, onDestroy or MP_STOP.
		if (!stopped) {
			stopped=true;
			
			broadcastStatus("STATUS_UPDATE_MP_STATE_STOPPED");
		}
		
	}
	
	private void startDemoTimer()
	{	
		// A timer is created only in demo mode and only when none is running, so repeated calls do
		// not stack timers.
		if (AirBuddyApp.isDemoMode() && demoTimer == null)
		{
			demoTimer = new DemoTimerHandler();
			// The poll interval is in seconds and the timer takes milliseconds, e.g. 30 becomes
			// 30000.
			demoTimer.startDemoTimer(TimingConfig.getPollInterval() * 1000);
		}
	}

	private void cancelDemoTimer()
	{
		if (demoTimer != null)
		{
			// Pending messages with code 0 are removed, then the handler is dropped so
			// startDemoTimer may create a new one.
			demoTimer.removeMessages(0);
			demoTimer = null;
		}
	}
	
	void showDemoDialog() {
		
			AirBuddyApp.markForeground();
			
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so back cannot close it; the user must choose buy now or buy later.
			builder
					.setTitle(R.string.demo_mode_popup_title)
					.setCancelable(false)
					.setMessage(DemoModeManager.getDemoModeText(this))
					.setIcon(R.drawable.ic_dialog_info1_holo_light)
					.setPositiveButton(
							getString(R.string.demo_mode_popup_button_buy_now),
							new MediaPlayerBuyUpgradeListener(this))
					.setNegativeButton(
							getString(R.string.demo_mode_popup_button_buy_later),
							new MediaPlayerExitDialogListener(this));

			demoDialog = builder.create();
	        
			// The dialog's buttons exist only after show, so focus is set afterwards.
			demoDialog.show();
			
			// give the positive button of the alert the focus
			demoDialog.getButton(DialogInterface.BUTTON1).requestFocus();
			demoDialog.getButton(DialogInterface.BUTTON1).setSelected(true);
	}
	
	
	void openBuyUpgrade() {
	    // Started from the static instance context, a plain start with no extras.
	    Intent myIntent = new Intent(instance, BuyUpgradeFullVersionActivity.class);
	    instance.startActivity(myIntent);
	}
	
	void checkLicense() {
		// DemoModeManager is given this activity and runs the demo-mode check.
		DemoModeManager.checkDemoMode(this);
	}
	
}
