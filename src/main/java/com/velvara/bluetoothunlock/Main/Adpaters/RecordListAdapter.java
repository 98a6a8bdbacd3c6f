/*
 * Serves pager pages from a list of fragments and titles them from a parallel list of strings. The
 * page count comes from titles, so fragments must hold at least as many entries.
 */
package com.velvara.bluetoothunlock.Main.Adpaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvara.bluetoothunlock.Utils.Logger;

import java.util.ArrayList;

public class RecordListAdapter extends FragmentPagerAdapter {

  private ArrayList<String> titles;
  private ArrayList<Fragment> fragments;

  protected RecordListAdapter() {
    super(null);
  }

  @Override
  public int getCount() {
    return titles.size();
  }

  @Override
  public Fragment getItem(int position) {
    Logger.debug("KeyListAdapter", "position: " + position);
    return fragments.get(position);
  }

  @Override
  public int getItemPosition(Object object) {
    //默认POSITION_UNCHANGED，页面不会刷新。
    //需要刷新则改成POSITION_NONE。
    return POSITION_NONE;
  }

  /**
   * The position must be below getCount, and titles and fragments are read at the same index.
   */
  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }


}
