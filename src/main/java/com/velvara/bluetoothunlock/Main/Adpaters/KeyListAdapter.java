/*
 * Feeds a view pager one KeyFragment per KeyBean and titles each page with the key's name. The
 * constructor clears the fragment manager's back stack and removes any fragment still registered
 * under a pager tag for each index. It then builds every page fragment up front, so getItem only
 * indexes that list.
 */
package com.velvara.bluetoothunlock.Main.Adpaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.KeyFragment;
import com.velvara.bluetoothunlock.Utils.Logger;

import java.util.ArrayList;

public class KeyListAdapter extends FragmentPagerAdapter {
  private ArrayList<KeyBean> keys;
  private ArrayList<Fragment> fragments = new ArrayList<>();

  public KeyListAdapter(FragmentManager fm, ArrayList<KeyBean> keys, int viewId) {
    super(fm);
    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    this.keys = keys;
    // Drop fragments left over from a previous adapter on the same pager
    for (int i = 0; i < keys.size(); i++) {
      Fragment fragment = fm.findFragmentByTag(makeFragmentTag(viewId, i));
      if (fragment != null) {
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
      }
    }
    // Fragments are created only here, so a changed key list needs a new adapter.
    for (int i = 0; i < keys.size(); i++) {
      fragments.add(KeyFragment.newInstance(keys.get(i)));
    }
  }


  /**
   * Mirrors the tag FragmentPagerAdapter gives the fragments it adds, so viewId must be the
   * pager's view id for the lookup to find them.
   */
  private static String makeFragmentTag(int viewId, long id) {
    return "android:switcher:" + viewId + ":" + id;
  }

  @Override
  public int getCount() {
    return keys.size();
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

  @Override
  public CharSequence getPageTitle(int position) {
    return keys.get(position).getName();
  }


}
