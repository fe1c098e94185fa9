/*
 * Supplies the main pager's three pages, which are photo, video and music, at positions 0 to 2.
 */
package com.qualanor.airbuddy.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualanor.airbuddy.media.MusicFragment;
import com.qualanor.airbuddy.media.PhotoFragment;
import com.qualanor.airbuddy.media.VideoFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
  public PhotoFragment photoFragment;

  public MainPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        // FragmentPagerAdapter calls getItem only when it has no fragment for a position, so this
        // field holds the photo page the pager created.
        this.photoFragment = new PhotoFragment();
        return this.photoFragment;
      case 1:
        return new VideoFragment();
      case 2:
        return new MusicFragment();
      default:
        // getCount returns 3, so this default is reached only outside the pager's range.
        return null;
    }
  }

  @Override
  public int getCount() {
    return 3;
  }
}
