/*
 * Shows a preference screen inflated from d2_settings. On every resume it reapplies the testcase_1
 * summary from a string resource. Clicks are ignored and left to default handling, and the
 * lifecycle overrides only call super. onPostCreate inserts a toolbar above the list in the same
 * way as the about screen and routes its navigation click to D2NavigationListener.
 */
package com.qualanor.airbuddy;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class D2Activity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferences();
	}

	void addPreferences()
	{
		// Must run before onResume, because updateSummaries looks up testcase_1 in this resource.
		addPreferencesFromResource(R.xml.d2_settings);
	}

	void updateSummaries()
	{
		// testcase_1 must exist in d2_settings, since the result is used without a null check.
		Preference myPref = findPreference("testcase_1");
		String summaryText = "";

		summaryText = getString(R.string.summary_testcase_1);
		myPref.setSummary(summaryText);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The summary is rewritten on every resume, not only when the activity is created.
		onContentChanged();
		updateSummaries();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref)
	{
		// Returning false lets every click fall through to PreferenceActivity's default handling.
		return false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Stays null when insertion fails, and then no navigation listener is attached.
		Toolbar toolbar = null;
		super.onPostCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				// The code climbs three parents up from the list to reach a LinearLayout; any
				// exception from a different view tree is swallowed and the screen is left without
				// a toolbar.
				LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
				toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_d2, root, false);
				root.addView(toolbar, 0); // insert at top
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			// Pre-Honeycomb: rebuild the content with the toolbar above the list.
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = null;

			try
			{
				// A first child that is not a ListView leaves content null, and the method returns
				// before removing anything.
				content = (ListView) root.getChildAt(0);
			}
			catch (ClassCastException e)
			{
			}

			if (root == null || content == null)
				return;

			// The list is removed and added back after the toolbar, so the toolbar sits on top.
			root.removeAllViews();

			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_d2, root, false);
			root.addView(toolbar);
			int height;
			TypedValue tv = new TypedValue();
			// The top padding is the theme's actionBarSize; the fallback getHeight() gives 0 for a
			// toolbar that has not yet been laid out.
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			else
				height = toolbar.getHeight();

			content.setPadding(0, height, 0, 0);

			root.addView(content);
		}

		if (toolbar != null)
			toolbar.setNavigationOnClickListener(new D2NavigationListener(this));
	}
}
