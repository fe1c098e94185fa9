/*
 * Shows the images passed in the intent extras in a swipeable pager and runs a timed slideshow
 * over them, optionally sharing the opening image through NetworkUtils. A single Handler carries
 * two timers, nextSlideRunnable and restartSlideshowRunnable, both delayed by slideshowTimeMs. The
 * slideshow period (in seconds) and the autostart flag live in default shared preferences, and the
 * period is read back into milliseconds. A partial wake lock is held exactly while playing is
 * true. Send results arrive as the local broadcast actions PHOTO_SEND_OK and PHOTO_SEND_FAILED or
 * through onNewIntent, and cleanup() undoes the receiver, both timers and the lock on destroy or
 * back.
 */
package com.qualanor.airbuddy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageSliderActivity extends AppCompatActivity {

	com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

	ViewPager pager;

	Toolbar toolbar;
	
	/**
	 * When null, each imageList entry is used as a complete path by getImagePath.
	 */
	String folderPath;
	String[] imageList;

	ImageButton playButton;
	ImageButton pauseButton;

	PowerManager powerManager;
	LocalBroadcastManager localBroadcastManager;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * When true, onCreate does not share the opening image, and turning the menu option off while
	 * playing schedules a restart.
	 */
	protected boolean doNotSend = false;
	protected boolean autostart = true;

	protected boolean playing = false;

	/**
	 * Milliseconds; the 5000 initial value is replaced in onCreate by the stored seconds times
	 * 1000.
	 */
	protected int slideshowTimeMs = 5000;
	/**
	 * Non-null only between acquireWakeLock and releaseWakeLock.
	 */
	PowerManager.WakeLock wakeLock = null;

	Handler handler = new Handler();
	/**
	 * Both runnables are posted to the same handler, and the cancel methods remove them by this
	 * instance.
	 */
	Runnable nextSlideRunnable = new SliderAutoPlayRunnable(this);
	private Runnable restartSlideshowRunnable = new SliderAdvanceRunnable(this);

	/**
	 * Null whenever unregistered, which lets register and unregister both be called more than
	 * once.
	 */
	BroadcastReceiver sendResultReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_slider);

		Intent data = getIntent();
		Bundle extras = null;
		
		if (data != null) {
			extras = data.getExtras();
		}
		if (extras == null) {
			// Returning here leaves pager, powerManager and the receiver unset, and cleanup() in
			// onDestroy still works because each step it calls copes with that state.
			finish();
		} else {
			folderPath = extras.getString("folder_path");
			imageList = extras.getStringArray("image_list");

			displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_image_empty)
					.showImageOnFail(R.drawable.ic_file_error)
					.resetViewBeforeLoading(true).cacheOnDisk(true)
					.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();

			// Must run before the adapter is set and before setPlaying, which both use the views
			// it looks up.
			initViews();

			int position = extras.getInt("image_position", 0);

			// A saved position wins over the extra: extra 4 but saved 2 opens page 2.
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt(STATE_POSITION);
			}
			pager.setAdapter(new ImagePagerAdapter(this, folderPath, imageList));
			pager.setCurrentItem(position);
			// Attached after setCurrentItem so the initial jump does not reach the listener.
			pager.setOnPageChangeListener(new SliderPageListener(this));

			// On recreation the saved flag wins over the extra, as the position does.
			doNotSend = extras.getBoolean("do_not_send", doNotSend);
			if (savedInstanceState != null) {
				doNotSend = savedInstanceState.getBoolean(STATE_DO_NOT_SEND, doNotSend);
			}
			showDoNotSendToast();

			powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// Must be set before registerSendResultReceiver, which registers through it.
			localBroadcastManager = LocalBroadcastManager.getInstance(this);

			registerSendResultReceiver();

			// A stored value of 8 seconds gives 8000 ms here.
			slideshowTimeMs = getSlideshowTime(this);
			autostart = isAutostartEnabled(this);

			// Needs powerManager from above, because playing acquires the wake lock.
			setPlaying(autostart);

			if (!doNotSend) {
				// share picture
				NetworkUtils.shareContent(this, false, "image/*", getImagePath(position));
			}

			// Posts the first slide timer, 5000 ms later with the default setting.
			scheduleNextSlide();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanup();
	}

	/**
	 * Every step is idempotent, so the call from onBackPressed followed by the one from onDestroy
	 * does no harm.
	 */
	void cleanup() {
		unregisterSendResultReceiver();
		cancelRestartSlideshow();
		cancelNextSlide();
		releaseWakeLock();
	}

	/**
	 * Releasing any earlier lock first keeps at most one held; a partial wake lock keeps the CPU
	 * running while the screen may turn off.
	 */
	void acquireWakeLock() {
		if (wakeLock != null) {
			releaseWakeLock();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ImageSliderTag");
		wakeLock.acquire();
	}

	void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	void initViews() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		pager = (ViewPager) findViewById(R.id.pager);

		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);

		if (playButton != null) {
			playButton.setOnClickListener(new SliderPlayListener(this));
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(new SliderPauseListener(this));
		}

		setSupportActionBar(toolbar);

	}

	/**
	 * Keeps exactly one of the play and pause buttons visible, and holds the wake lock only while
	 * playing.
	 */
	void setPlaying(boolean play) {
		playing = play;
		if (playing) {
			acquireWakeLock();
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			releaseWakeLock();
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}

	}

	String getImagePath(int position) {
		// With folderPath "photos" and entry "a.jpg" this returns "photos/a.jpg"; position must be
		// a valid imageList index.
		return (folderPath != null) ? folderPath + "/" + imageList[position] : imageList[position];
	}

	private static final String STATE_POSITION = "STATE_POSITION";
	private static final String STATE_DO_NOT_SEND = "STATE_DO_NOT_SEND";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate on recreation.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
		outState.putBoolean(STATE_DO_NOT_SEND, doNotSend);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)  {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, reading the same key onCreate already applied.
		doNotSend = savedInstanceState.getBoolean(STATE_DO_NOT_SEND, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu_image_slider, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks are refreshed from the fields each time the menu is prepared.
		MenuItem doNotSendMI = menu.findItem(R.id.action_do_not_send);
		doNotSendMI.setVisible(true);
		doNotSendMI.setChecked(doNotSend);
		MenuItem autostartMI = menu.findItem(R.id.action_slideshow_autostart);
		autostartMI.setVisible(true);
		autostartMI.setChecked(autostart);
		
		return true;
	}
	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_do_not_send:
			doNotSend = !doNotSend;
			item.setChecked(doNotSend);
			// A restart is scheduled only when sending has just been turned back on during
			// playback.
			if (playing && !doNotSend) {
				scheduleRestartSlideshow();	
			}
			handled = true;
			break;
		case R.id.action_slideshow_autostart:
			autostart = !autostart;
			item.setChecked(autostart);
			// Persisted so the next onCreate picks up the choice.
			setAutostartEnabled(this, autostart);
			handled = true;
			break;
		case R.id.action_slideshow_time:
			showSlideshowTimeDialog(this);
			handled = true;
			break;
		case R.id.action_select_device:
			openDeviceSelection();
			handled = true;
			break;
		}
		return handled;
	}

	void showNextImage() {
		int newIndex = pager.getCurrentItem() + 1;
		// Wraps to the first page: with 3 pages on page 2, 3 >= 3 gives 0; with 0 pages it also
		// gives 0.
		if (newIndex >= pager.getAdapter().getCount()) {
			newIndex = 0;
		}
		pager.setCurrentItem(newIndex, true);
	}

	void scheduleNextSlide() {
		handler.postDelayed(nextSlideRunnable, slideshowTimeMs);
	}

	void cancelNextSlide() {
		if (handler != null) {
			// removeCallbacks drops every pending post of this runnable.
			handler.removeCallbacks(nextSlideRunnable);
		}
	}

	void cancelRestartSlideshow() {
		if (handler != null) {
			handler.removeCallbacks(restartSlideshowRunnable);
		}
	}

	void scheduleRestartSlideshow() {
		handler.postDelayed(restartSlideshowRunnable, slideshowTimeMs);
	}

	@Override
	public void onBackPressed() {
		// Releases the receiver, timers and wake lock before the activity is finished.
		cleanup();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void showDoNotSendToast() {
		if (doNotSend) {
			Toast toast = Toast.makeText(this, getString(R.string.do_not_send_set_msg), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	void openDeviceSelection() {
		Intent i = new Intent(this, SelectDeviceActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
		setIntent(intent);
	}
	
	/**
	 * A successful send during playback schedules the restart timer. A failure during playback
	 * cancels any pending restart and stops playing, which releases the wake lock. When not
	 * playing, a failure only shows a toast.
	 */
	void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("PHOTO_SEND_OK")) {
					if (playing) {
						scheduleRestartSlideshow();
					}
				} else if (action.equals("PHOTO_SEND_FAILED")) {
					if (playing) {
						cancelRestartSlideshow();
						showSendFailedStopSlideshowToast(this);
						setPlaying(false);
					} else {
						showSendFailedToast(this);
					}
				}
			}
		}
	}
	
	/**
	 * The filter uses the same two action strings that handleIntent checks; local broadcasts stay
	 * inside this app's process.
	 */
	void registerSendResultReceiver() {
		if (sendResultReceiver == null) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("PHOTO_SEND_OK");
			iFilter.addAction("PHOTO_SEND_FAILED");
			sendResultReceiver = new SliderBroadcastReceiver(this);
			localBroadcastManager.registerReceiver(sendResultReceiver, iFilter);
		}
	}

	void unregisterSendResultReceiver() {
		if (sendResultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(sendResultReceiver);
			sendResultReceiver = null;
		}
	}
	
	public boolean isAutostartEnabled(Context context) {
		// Defaults to true when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("slideshow_autostart", true);
	}
	
	public void setAutostartEnabled(Context context, boolean enabled) {
		// Enabling removes the key so the true default applies again, and disabling stores false;
		// no write happens when the value is unchanged.
		if (isAutostartEnabled(context) != enabled) {
			SharedPreferences prefs;
			if (enabled) {
				// remove because default is true
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				prefs.edit().remove("slideshow_autostart").commit();
			} else {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				prefs.edit().putBoolean("slideshow_autostart", enabled).commit();
			}
		}
	}

	public int getSlideshowTime(Context context) {
		// Stored in seconds: the default 5 gives 5000 ms.
		return 1000 * PreferenceManager.getDefaultSharedPreferences(context).getInt("slideshow_time", 5);
	}
	
	public void setSlideshowTime(Context context, int seconds) {
		if (getSlideshowTime(context) != seconds) {
			SharedPreferences prefs;
			// A non-positive value removes the key, so the period falls back to the 5-second
			// default.
			if (seconds <= 0) { // error
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				prefs.edit().remove("slideshow_time").commit();
			} else {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				prefs.edit().putInt("slideshow_time", seconds).commit();
			}
		}
	}
	
	void showSendFailedToast(Context context) {
		Toast toast = Toast.makeText(context, getString(R.string.photo_send_failed), Toast.LENGTH_LONG);
		toast.show();
	}
	
	void showSendFailedStopSlideshowToast(Context context) {
		Toast toast = Toast.makeText(context, getString(R.string.photo_send_failed_stop_slideshow), Toast.LENGTH_LONG);
		toast.show();
	}
	
	void showSlideshowTimeDialog(Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		View numberPickerView = factory.inflate(R.layout.dialog_slideshow_time, null);
		EditText et = (EditText) numberPickerView.findViewById(R.id.slideshow_time);
		// Prefills the field in seconds, e.g. 7000 ms shows "7".
		et.setText(Integer.toString(slideshowTimeMs / 1000));

		new AlertDialog.Builder(context)
		.setTitle(R.string.title_slideshow_time)
		.setMessage(context.getString(R.string.msg_slideshow_time))
		.setView(numberPickerView)
		.setPositiveButton(R.string.alert_dialog_ok, new SliderInputListener(this, et))
		.setNegativeButton(R.string.alert_dialog_cancel, new SliderDialogClickListener(this))
		.setOnCancelListener(new SliderCancelListener(this))
		.show();
	}
	
	void applySlideshowTimeText(String time) {
		// Unparsable text leaves sec at 0, which setSlideshowTime treats as a reset to the
		// default. Otherwise "12" becomes 12000 ms. Timers already posted keep their old delay,
		// and only later posts use the new period.
		int sec = 0;
		try {
			sec = Integer.parseInt(time);
		} catch (Exception e) {
		}
		
		setSlideshowTime(this, sec);
		slideshowTimeMs = getSlideshowTime(this);
	}
	
}
