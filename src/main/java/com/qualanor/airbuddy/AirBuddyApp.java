/*
 * Holds application-wide state: one Application instance stored in a static field, static flags
 * and counters for licence, demo, tamper and service states, and per-instance version info,
 * server, timer and device handles. onCreate runs in a fixed order: it registers crash reporting,
 * stores the instance, starts DebugLog and analytics, loads version info, activates demo mode,
 * then sets up the image loader. The licence and tamper setters keep demoMode in step, so being
 * licensed turns demo off while tampering turns it on.
 */
package com.qualanor.airbuddy;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import io.fabric.sdk.android.Fabric;

import javax.jmdns.ServiceInfo;
import com.qualanor.airbuddy.airplay.AirPlayManager;
import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.log.DebugLog;
import com.qualanor.airbuddy.mediaserver.MediaServer;
import com.qualanor.airbuddy.upgrade.DemoModeManager;
import com.qualanor.airbuddy.upnp.DeviceRegistry;
import com.qualanor.airbuddy.upnp.DeviceUpdater;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Locale;
import java.util.Timer;

/*
 * The global context for the application. Provides static methods for resolving application instance, setting application
 * licensed state, demo mode state, and other global state.
 */

public class AirBuddyApp extends Application
{

	/**
	 * Set only in onCreate, so getInstance and getAppContext return null before that point.
	 */
	private static AirBuddyApp instance;
	/**
	 * The app starts in demo mode and unlicensed until setLicensed(true) is called.
	 */
	private static boolean demoMode = true;
	private static boolean licensed = false;

	public static int demoPhotoCount = 0;
	public static int sessionCount = 0;

	public static boolean airPlayRunning = false;
	public static boolean mediaServerRunning = false;
	public static boolean upnpRunning = false;

	public static boolean networkReady = false;

	public static Timer sessionTimer = null;
	public static boolean streamActive = false;

	public static boolean tampered = false;
	public static boolean checkPending = false;
	public static boolean inForeground = false;

	public static int lastErrorCode = -1;
	public static int errorCount = 0;

	public static boolean airPlayPaused = false;
	public static boolean mediaPlayerActive = false;
	public static boolean upnpPaused = false;

	public String androidId;
	public String versionName;
	public int versionCode;
	public String platformInfo;

	public byte[] photoBytes;

	public String networkTypeName = "unknown";
	public String wifiSsid = "";

	int counter = 0;
	int subCounter = 0;
	public int mediaServerPort = 0;

	public MediaServer mediaServer = null;
	public ServiceInfo airPlayServices[] = null;
	public AirPlayManager airPlayManager = null;
	public DeviceUpdater upnpServer = null;
	public long startTime = 0;

	public Timer demoTimer = null;
	public Timer positionTimer = null;

	public DeviceRegistry upnpDevice = null;

	// Whether we are building the lite or the full version.
	public static boolean isLite()
	{
		// The name is lower-cased with the English locale, so "com.qualanor.airbuddy.lite" and
		// ".LITE" both give true. The method needs the instance, so it cannot be used before
		// onCreate.
		String packagename = AirBuddyApp.getInstance().getPackageName().toLowerCase(Locale.ENGLISH);

		return packagename.contains(".lite");
	}

	public static AirBuddyApp getInstance()
	{
		return instance;
	}

	public static Context getAppContext()
	{
		return instance;
	}

	public static void setDemoMode(boolean d)
	{
		demoMode = d;
	}

	public static boolean isDemoMode()
	{
		return demoMode;
	}

	/**
	 * demoMode is always set to the inverse, so true turns demo off and false turns it back on.
	 */
	public static void setLicensed(boolean value)
	{
		DebugLog.logFiltered("AirBuddyApp", "set_licensed: " + value);
		licensed = value;
		setDemoMode(!value);
	}

	public static void setTampered(boolean value)
	{
		DebugLog.logFiltered("AirBuddyApp", "set_tampered: " + value);
		tampered = value;

		// Only a true value forces demo mode on; false leaves demoMode as it is.
		if (value == true)
		{
			setDemoMode(true);
		}
	}

	public static boolean isChecked()
	{
		// isChecked reports the checkPending flag.
		return checkPending;
	}

	public static void setChecked(boolean value)
	{
		checkPending = value;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Fabric.with(this, new Crashlytics()); // Register crash reporting.
		Crashlytics.setString("platform", NetworkUtils.describeDevice(","));

		// The instance must be stored before loadVersionInfo, which reads
		// instance.getContentResolver().
		AirBuddyApp.instance = this;
		DebugLog.init(getApplicationContext());
		AnalyticsTracker.initialize(this);

		loadVersionInfo();

		// This local variable hides the field of the same name; loadVersionInfo fills the field
		// with the same call.
		String platformInfo = NetworkUtils.describeDeviceShort(";");

		DemoModeManager.activateDemoMode(this, platformInfo);

		initImageLoader(getApplicationContext());
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	public void loadVersionInfo()
	{
		AirBuddyApp obj = (AirBuddyApp) getApplicationContext();

		// Both obj and this get their fields written below.
		obj.androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (obj.androidId == null)
		{
			obj.androidId = "";
		}

		// A null ANDROID_ID becomes "" before upper-casing, so androidId is never null after this.
		obj.androidId = obj.androidId.toUpperCase(Locale.ENGLISH);
		obj.platformInfo = NetworkUtils.describeDeviceShort(";");

		try
		{
			// If the package lookup throws, versionCode and versionName keep their previous
			// values, which are 0 and null on first run.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			obj.versionCode = versionCode;
			obj.versionName = versionName;

			// Example: with the promo enabled, "1.4" becomes "1.4-" followed by the app_eval_copy
			// string.
			if (DemoModeManager.isDemoPromoEnabled(this))
				obj.versionName += "-" + obj.getString(R.string.app_eval_copy);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

	}

	public static void markForeground()
	{
		inForeground = true;
	}

	public static void markBackground()
	{
		inForeground = false;
	}

	public static void resetCounters()
	{
		sessionCount = 0;
		demoPhotoCount = 0;
	}

	public static void initImageLoader(Context context)
	{
		// Loader threads run at priority 3, only one decoded size per image is kept in memory,
		// disk cache files are named by MD5, and the most recently queued task runs first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize the image loader with the configuration.
		ImageLoader.getInstance().init(config);
	}

	public void initUpnp(Context context)
	{
		upnpDevice = new DeviceRegistry(context);
	}

	public DeviceRegistry getUpnp(Context context)
	{
		// The context argument is ignored, and the result is null until initUpnp has run.
		return upnpDevice;
	}

}
