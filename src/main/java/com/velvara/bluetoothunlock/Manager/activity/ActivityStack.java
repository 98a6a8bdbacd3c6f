/*
 * Keeps a process-wide list of live activities so they can all be finished together. One lazily
 * created instance holds the list: push appends, remove drops an entry, and finishAll calls finish
 * on every entry from newest to oldest. All three methods lock the instance. finishAll leaves the
 * list as it is, so entries leave it only through remove.
 */
package com.velvara.bluetoothunlock.Manager.activity;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class ActivityStack {
    private static final String TAG = "a";

    private static ActivityStack instance;

    private ArrayList<Activity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    /**
     * 保存正在活动的界面信息对象引用到栈顶
     *
     * @param activity 活动界面引用
     */
    public synchronized void push(Activity activity) {
        activities.add(activity);
        Log.d(TAG, "pushActivity : " + activity.getLocalClassName() + " stack size: " + activities.size());
    }

    public synchronized void finishAll() {
        Log.d(TAG, "stack size: " + activities.size());
        // Walking back from the last index finishes the most recently pushed activity first.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            Log.d(TAG, "activity finish: " + activity.getLocalClassName());
            activity.finish();
        }
    }

    public synchronized boolean remove(Activity activity) {
        // An activity that was never pushed, or was already removed, returns false without
        // logging.
        if (activities.contains(activity)) {
            boolean isRemove = activities.remove(activity);
            Log.d(TAG, "isRemove: " + isRemove + " activity: " + activity.getLocalClassName() + " stack size: " + activities.size());
            return isRemove;
        }
        return false;
    }
}
