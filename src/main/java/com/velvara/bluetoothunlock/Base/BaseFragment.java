package com.velvara.bluetoothunlock.Base;

import android.support.v4.app.Fragment;

/**
 * Fragment基类。Base of the pages shown in the main screen's ViewPager.
 */
public class BaseFragment extends Fragment {
}
