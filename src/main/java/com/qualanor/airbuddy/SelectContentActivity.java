/*
 * Hosts the photo, video and music pages in a ViewPager and mirrors them as action bar tabs,
 * keeping the selected tab and page in step in both directions. tabIndex tracks the current page
 * and decides when the sort menu items, the sort action and the custom back handling apply, all of
 * which act only on the adapter's photo fragment. The sort choice is stored in default shared
 * preferences under "sort_by_date": it is read in onCreate and written when the user picks a sort.
 * The remaining menu items open the device picker, the remote control and the send-from-other-apps
 * screens.
 */
package com.qualanor.airbuddy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.qualanor.airbuddy.pager.MainPagerAdapter;

public class SelectContentActivity extends AppCompatActivity implements ActionBar.TabListener {
	
	private ViewPager pager;
	private MainPagerAdapter pagerAdapter;
	/**
	 * Tabs are added in this order, so index 0 is the photo tab, and every tabIndex == 0 check in
	 * this class relies on that.
	 */
	private String[] tabTitles = new String[] { "Photo", "Video", "Music" };
	
	ActionBar actionBar = null;
	
	/**
	 * Defaults to true, but onCreate replaces it with the stored preference.
	 */
	boolean sortByDate = true;
	
	/**
	 * Updated only in onPageSelected, and only when an action bar exists, so without one it stays
	 * at 0.
	 */
	int tabIndex = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_content);
		sortByDate = isSortByDate(this);
		
		pager = (ViewPager) findViewById(R.id.pager);
		actionBar = getSupportActionBar();
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		// Add tabs, specifying the tab's text and TabListener
		for (String tabName : tabTitles) {
			if (actionBar != null) {
				// Each tab is added at the next position, so tab.getPosition() in onTabSelected
				// equals the matching pager page index.
				actionBar.addTab(actionBar.newTab().setText(tabName).setTabListener(this));
			}
		}
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				if (actionBar != null) {
					// Keeps the tab strip in step when the user swipes between pages;
					// onTabSelected does the reverse when a tab is tapped.
					actionBar.setSelectedNavigationItem(pos);
					tabIndex = pos;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.option_menu_select_content, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sortByDateMenuItem = menu.findItem(R.id.action_sort_by_date);
		MenuItem sortByFolderMenuItem = menu.findItem(R.id.action_sort_by_folder);
		// Sorting by date or folder applies only to the photo page. For example, after moving to
		// index 1 (Video), both items are hidden the next time the menu is prepared.
		if (tabIndex == 0) {
			sortByDateMenuItem.setVisible(true);
			sortByFolderMenuItem.setVisible(true);
		}
		else {
			sortByDateMenuItem.setVisible(false);
			sortByFolderMenuItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOk = true;
		switch (item.getItemId()) {
		case R.id.action_select_device:
			openSelectDevice();
			break;
		case R.id.action_sort_by_date:
			// The field, the stored preference and the photo fragment are all updated here so that
			// they agree.
			this.sortByDate = true;
			setSortByDate(this, sortByDate);
			applySortToAdapter(sortByDate);
			break;
		case R.id.action_sort_by_folder:
			this.sortByDate = false;
			setSortByDate(this, sortByDate);
			applySortToAdapter(sortByDate);
			break;
		case R.id.action_video_playback_controls:
			openRemoteControl();
			break;
		case R.id.action_send_from_other_apps:
			openSendFromOtherApps();
			break;
		default:
			// Returning false reports the item as not handled by this activity.
			isOk = false;
		}
		return isOk;
	}

	@Override
	public void onBackPressed() {
		// From the video or music page, Back leaves the screen. On the photo page it goes to the
		// photo fragment's goBack while that fragment exists.
		if (pager.getCurrentItem() != 0) {
			super.onBackPressed();
		}
		else {
			if (pagerAdapter.photoFragment != null && tabIndex == 0) {
				pagerAdapter.photoFragment.goBack();	
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	void applySortToAdapter(boolean sortByDate) {
		// Only the photo fragment sorts. From other tabs the sort items are hidden, so this does
		// nothing there.
		if (pagerAdapter.photoFragment != null && tabIndex == 0) {
			pagerAdapter.photoFragment.setSortByDate(sortByDate);
		}
	}
	
	void openRemoteControl() {
		Intent openRemoteControlIntent = new Intent(this, RemoteControlActivity.class);
		startActivity(openRemoteControlIntent);
	}
	
	void openSendFromOtherApps() {
		Intent openSendFromOtherAppsIntent = new Intent(this, SendFromOtherAppsActivity.class);
		startActivity(openSendFromOtherAppsIntent);
	}
	
	void openSelectDevice() {
		Intent selectDeviceIntent = new Intent(this, SelectDeviceActivity.class);
		// The flag and the zero transitions together open the dialog-only device screen without a
		// window animation.
		selectDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(selectDeviceIntent);
		overridePendingTransition(0, 0);
	}
	
	public boolean isSortByDate(Context context) {
		// A missing key reads as true, which is why setSortByDate removes the key rather than
		// storing true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"sort_by_date", true);
	}

	public void setSortByDate(Context context, boolean sortByDate) {
		// Writes only when the value changes. For example, if false is stored, choosing date
		// removes the key so later reads fall back to true; choosing folder while false is already
		// stored writes nothing.
		if (isSortByDate(context) != sortByDate) {
			if (sortByDate) {
				// default -> remove instead of storing to preferences
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.remove("sort_by_date").commit();
			}
			else {
				// store
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("sort_by_date", sortByDate).commit();
			}
		}
	}
	
}
