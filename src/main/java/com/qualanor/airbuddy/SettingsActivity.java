/*
 * Shows the preference screen from the settings XML and handles the clicks on its action entries.
 * The upgrade, share and rate entries are added to or removed from the general category by
 * updatePreferenceVisibility, based on license state and on whether the device is a Fire TV or a
 * television. Sharing builds one explicit send intent for each matching app, with preferred apps
 * first, and presents them in a chooser. onPostCreate inserts a toolbar above the preference list,
 * using a different layout approach before Honeycomb.
 */
package com.qualanor.airbuddy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.upgrade.DemoModeManager;
import com.qualanor.airbuddy.upgrade.UpgradeManager;
import com.yasesprox.android.transcommusdk.TransCommuActivity;

import java.util.ArrayList;
import java.util.List;

/** SettingsActivity
 * 
 * preferences screen
 */
public class SettingsActivity extends PreferenceActivity {
	
	PreferenceCategory generalCategory;
	Preference ratePreference;
	Preference upgradePreference;
	Preference tellFriendPreference;
	Preference stopMusicPreference;
	Preference nowPlayingPreference;
	
	Context context = null;
	String bulletPrefix = "  * ";
	
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	Handler handler;
	
	/**
	 * Set in both onStop and onDestroy.
	 */
	private boolean destroyed = false;
	private boolean trackingSent = false;
	String emptyText = "";
	
	private boolean playbackStopped = false;
	
	/**
	 * Starts as the opposite of the license check, so the first updatePreferenceVisibility call
	 * always applies the upgrade entry's add or remove.
	 */
	private boolean fullVersionState  = false;
	private boolean hideShareOption = false;
	private boolean hideRateOption = false;
	
	boolean restricted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		handler = new Handler();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
		
		// special devices check
		if (NetworkUtils.isFireTvDevice() || NetworkUtils.isTelevision(this)) {
			// hide unnecessary items on TVs and set restriction flag
			hideShareOption = true;
			hideRateOption = true;
			
			// On TVs this flag also blocks the feedback e-mail in onPreferenceTreeClick.
			restricted = true;
		}
		
		// Preferences must be loaded before the visibility flags are applied, because the
		// visibility update looks the entries up by key.
		initPreferences();
		
		// report this activity
		AnalyticsTracker.getTracker().set("&cd", "Options");
	}
	
	void initPreferences() {
		addPreferencesFromResource(R.xml.settings);
		
		// get controls
		upgradePreference = findPreference("upgrade_full_version");
		nowPlayingPreference = findPreference("now_playing");
		stopMusicPreference = findPreference("stop_music_playback");
		tellFriendPreference = findPreference("tell_a_friend");
		ratePreference = findPreference("rate_app");
		
		generalCategory = (PreferenceCategory) findPreference("settings_cat_general");
		
		// get initial state
		this.playbackStopped = (!AirBuddyApp.airPlayRunning);
		this.playbackStopped = (!AirBuddyApp.airPlayRunning);
		
		fullVersionState = (!DemoModeManager.isDemoOrLicensed(this));
		
		// adjust preferences visibility for demo and full version states
		updatePreferenceVisibility();
	}
	
	/**
	 * The upgrade entry changes only when the license state changed since the last call. For
	 * example, becoming licensed flips fullVersionState to true and removes it. The share and rate
	 * entries are added or removed on every call.
	 */
	void updatePreferenceVisibility() {
		boolean licenseState = DemoModeManager.isDemoOrLicensed(this);
		
		if (fullVersionState!=licenseState) {
			fullVersionState = licenseState;
			
			if (fullVersionState) {
				// hide upgrade
				if (generalCategory!=null && upgradePreference!=null)
					generalCategory.removePreference(upgradePreference);
			} else {
				if (generalCategory!=null && upgradePreference!=null)
					generalCategory.addPreference(upgradePreference);
			}
		}
		
		// share app
		if (generalCategory!=null && tellFriendPreference!=null) {
			// The hide flags are set once in onCreate, so on TVs these entries are removed on each
			// call and never added back.
			if (hideShareOption) {
				generalCategory.removePreference(tellFriendPreference);
			} else {
				generalCategory.addPreference(tellFriendPreference);
			}
		}
		// rate app
		if (generalCategory!=null && ratePreference!=null) {
			if (hideRateOption) {
				generalCategory.removePreference(ratePreference);
			} else {
				generalCategory.addPreference(ratePreference);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-checks the license on return, so the upgrade entry disappears after a purchase made
		// on another screen.
		updatePreferenceVisibility();

		onContentChanged();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// report the screen to analytics
		AnalyticsTracker.getTracker().set("&cd", "Options");
		// The screen name is set on every start, but the app-view hit is sent only once per
		// activity instance.
		if (!trackingSent) {
			AnalyticsTracker.getTracker().send(com.google.analytics.tracking.android.MapBuilder.createAppView().build());
			trackingSent = true;
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		
		destroyed = true;
		handler.removeMessages(0);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			// process button keys
			String key = preference.getKey();
			// Keys are compared exactly and match the preference keys defined in the settings XML.
			if ( key.equals("status")) {
				// refresh status
				updatePreferenceVisibility();
			}
			else if ( key.equals("help")) {
				NetworkUtils.openHelp(this);
			}
			else if ( key.equals("faq")) {
				NetworkUtils.openFaq(this);
			}
			else if ( key.equals("client_server_settings")) {
				openClientServerSettings();
			}
			else if ( key.equals("about")) {
				openAbout();
			}
			else if ( key.equals("upgrade_full_version")) {
				updatePreferenceVisibility();
				openUpgrade();
			}
			else if ( key.equals("rate_app")) {
				rateApp();
			}
			else if ( key.equals("welcome_screen")) {
				openWelcomeScreen();
			}
			else if ( key.equals("tell_a_friend")) {
				tellFriend();
			}
			else if ( key.equals("translate_app")) {
				openTranslate();
			}
			else if ( key.equals("contact_developer")) {
				// contact developer
				if (!restricted)
					NetworkUtils.sendFeedbackEmail(this);
			}
	    	
	    	// Returning false leaves the framework to do its default handling of the clicked
	    	// preference after the actions above.
	    	return false;
	}
	
	void openClientServerSettings() {
		Intent intent = new Intent(context, SettingsClientServerActivity.class);
		context.startActivity(intent);
	}
	
	void openAbout() {
		Intent intent = new Intent(context, AboutActivity.class);
		context.startActivity(intent);
	}
	
	void openUpgrade() {
		Intent intent = new Intent(context, BuyUpgradeFullVersionActivity.class);
		context.startActivity(intent);
	}
	void rateApp() {
		// trigger store to rate
		AnalyticsTracker.trackRate();
	    UpgradeManager.rateApp(this);
	}
	void openWelcomeScreen() {
		Intent intent = new Intent(this, SelectActionActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Matches by substring of the package name, so a package containing "twitter" or "android.gm"
	 * counts as supported.
	 */
	boolean isShareTargetSupported(String packageName, String className) {
		if (packageName.contains("twitter"))
			return true;
		else if (packageName.contains("facebook"))
			return true;
		else if (packageName.contains("mms"))
			return true;
		else if (packageName.contains("com.google.android.apps.plus"))
			return true;
		else if (packageName.contains("android.email"))
			return true;
		else if (packageName.contains("android.gm"))
			return true;
		else
			return false;
	}
	
	/**
	 * Any package containing "airbuddy" is left out, so the app does not offer its own share
	 * targets.
	 */
	boolean isExcludedPackage(String packageName, String className) {
		if (packageName.contains("airbuddy"))
			return true;
		else if (packageName.contains("com.google.android.tv.frameworkpackagestubs"))
			return true;
		else
			return false;
	}
	
	Intent buildShareIntent(String packageName, String className) {
		// tell text
		String tellText = getResources().getText(R.string.tell_a_friend_text).toString();
		// tell subject
		String tellSubject = getResources().getText(R.string.tell_a_friend_subject).toString();
		
		Intent shareIntent = new Intent();
		// An explicit component sends each intent straight to one resolved activity.
		shareIntent.setComponent(new ComponentName(packageName, className));
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, tellSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, tellText);
		
		// Twitter and MMS get their own text. Facebook and Gmail keep the default text set above.
		if (packageName.contains("twitter"))
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tell_a_friend_text_twitter));
		else if (packageName.contains("facebook")) {
		} else if (packageName.contains("mms"))
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tell_a_friend_text_sms));
		else if (packageName.contains("android.gm")) {
		}
		
		return shareIntent;
	}
	
	/**
	 * Two passes over the same resolved list put the supported apps first and all other
	 * non-excluded apps after them. Each activity appears at most once, because the second pass
	 * skips the supported ones.
	 */
	void shareApp() {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		
		// If no activity handles a plain-text send, nothing is shown.
		if (!resInfo.isEmpty()) {
			// first, add supported services
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				
				if (isShareTargetSupported(packageName, info.activityInfo.name)) {
					// add
					targetedShareIntents.add(buildShareIntent(packageName, className));
				}
				
			}
			
			// second, add other services
			for (ResolveInfo info : resInfo) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				
				// check not supported as well as not excluded
				if (!isExcludedPackage(packageName, className) && !isShareTargetSupported(packageName, info.activityInfo.name)) {
					targetedShareIntents.add(buildShareIntent(packageName, className));
				}
			}
			
			// share?
			if (targetedShareIntents.size()>0) {
				// The last intent becomes the chooser's main target and the rest are offered as
				// initial intents. For example, with [A, B, C], C is the target and A and B are
				// extras.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size()-1), getResources().getString(R.string.tell_a_friend_using));
				if (targetedShareIntents.size()>0) {
					// Only the intents left after the removal go here, so the main target is not
					// listed twice.
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				}
				startActivity(chooserIntent);
			}
		}
	}
	
	void tellFriend() {
		shareApp();
	}
	
	void openTranslate() {
		Intent intent = new Intent(this, TransCommuActivity.class);
        // Value of application code arranged by developer
           intent.putExtra("ApplicationCode", "YOUR_APPLICATION_CODE");
         
        // Invoking the Activity of TRANSCOMMU OpenAPI UI-Kit for Android
        startActivity(intent);
	}
	
	/**
	 * Adds a toolbar at the top of the screen, because a PreferenceActivity has no action bar of
	 * its own here.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
	    LinearLayout root;
	    Toolbar bar = null;
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    try {
		    	
		    	// Goes up three parents from the list view to reach the LinearLayout that holds
		    	// it. A wrong view shape throws, the exception is swallowed, and the screen keeps
		    	// no inserted toolbar.
		    	root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		    	bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		    	// insert at top
		    	root.addView(bar, 0);
		    	
		    } catch (Exception e) {
		    }
	    } else {
	    	// Before Honeycomb, the list is taken out of the content view, the toolbar is added,
	    	// and the list is added back below it.
	    	ViewGroup contentRoot = (ViewGroup) findViewById(android.R.id.content);
	        ListView content = null;
	        try
	        {
	        	content = (ListView) contentRoot.getChildAt (0);
	        }
	        catch (ClassCastException e)
	        {
	            content = null;
	        }

	        // If the first child is not a ListView, the content is left as it is and no toolbar is
	        // added.
	        if (contentRoot == null || content == null)
	            return;
	        
	        contentRoot.removeAllViews ();
	        
	        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, contentRoot, false);
	        contentRoot.addView (bar);
	
	        // The list is padded down by the theme's action bar size, or by the toolbar's current
	        // height if that attribute does not resolve.
	        int contentTopMargin = 0;
	
	        TypedValue tv = new TypedValue ();
	        if (getTheme ().resolveAttribute (R.attr.actionBarSize, tv, true))
	            contentTopMargin = TypedValue.complexToDimensionPixelSize (tv.data, getResources ().getDisplayMetrics ());
	        else
	        	contentTopMargin = bar.getHeight ();
	        content.setPadding (0, contentTopMargin, 0, 0);
	        contentRoot.addView (content);
	    }
		
		// A navigation listener is attached only when a toolbar was inflated.
		if (bar!=null) {
			// touch listener
			bar.setNavigationOnClickListener(new SettingsFinishClickListener(this));
		}
	}

}
