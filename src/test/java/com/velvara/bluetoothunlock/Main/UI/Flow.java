/*
 * Drives the app for these tests as a user would. The constructor binds a type 3 StandInLock and
 * stores it. The instance then keeps three stacks in step, one entry each per screen: the
 * controllers, the intents that started them, and whether each was started for a result. Screens
 * enter through main(), open() or next() and leave through close(), which hands the result to the
 * screen below. The static helpers tap past the double-tap guards, fill and read fields, read the
 * latest toast and advance the paused main looper.
 */
package com.velvara.bluetoothunlock.Main.UI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.UserLoginActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDatabase;
import com.velvara.bluetoothunlock.Manager.bluetooth.BluetoothLockManager;
import com.velvara.bluetoothunlock.Manager.bluetooth.OldDeviceManager;
import com.velvara.bluetoothunlock.Manager.bluetooth.ThirdLockManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A user's way through the app for these tests: a type 3 stand-in lock bound as the add screen
 * binds it, the main page, and a stack of screens where the one on top is resumed and the others
 * paused, as Android keeps them.
 */
public class Flow {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInLock lock;
    /**
     * The heads of the three deques belong to the top screen; push() and close() always add and
     * remove one entry from each.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> started = new ArrayDeque<>();
    private final Deque<Boolean> forResult = new ArrayDeque<>();

    /** Binds the lock (scan, origin key, verify) and stores it as the add screen does. */
    public Flow() {
        freshSingletons();
        lock = StandInLock.install(3);
        // A one-slot array lets the anonymous receiver hand the bind reply back to the
        // constructor.
        final DeviceBean[] bound = new DeviceBean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only replies with command 0x11 are kept, so other broadcasts that carry
                // bind_data are ignored.
                if (intent.getIntExtra("command", -1) == 0x11) bound[0] = intent.getParcelableExtra("bind_data");
            }
        };
        app.registerReceiver(receiver, new IntentFilter("action_ble_return_data"));
        Ble4thApplication.getInstance().getBleManager().connect("");
        Ble4thApplication.getInstance().isVerifying = true;
        // The receiver stays registered for the whole 11 seconds, so the bind reply cannot arrive
        // after it is gone.
        idle(11000);
        app.unregisterReceiver(receiver);
        DeviceDatabase.getInstance().addDevice(bound[0], false);
        Ble4thApplication.getInstance().isVerifying = false;
        // Resets the manager so the main page connects the lock afresh.
        Ble4thApplication.getInstance().getBleManager().reset();
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox, and the next test's application
     * would start on the last one's database: each test starts (and may leave) them afresh.
     */
    public static void freshSingletons() {
        // Each listed class must have a static field named "instance", or setStaticField throws.
        for (Class<?> type : new Class<?>[]{BluetoothLockManager.class, ThirdLockManager.class, OldDeviceManager.class, DeviceDatabase.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    /** The main page, past its first-launch prompt, connected to the lock on its current page. */
    public MainActivity main() {
        app.getSharedPreferences("DECRYPT_APP", 0).edit().putBoolean("FIRST_OPEN", false).commit();
        // The main page goes in as the bottom screen, with no result to deliver.
        MainActivity main = open(new Intent(app, MainActivity.class));
        idle(3000);
        return main;
    }

    /** The page of the lock on the main page's current page: its lock_manage. */
    public LockManagerActivity manager() {
        // peekLast is the bottom screen, the one main() opened. next() reads what the top screen
        // started, so main must also be on top here.
        MainActivity main = (MainActivity) screens.peekLast().get();
        int page = ((ViewPager) main.findViewById(R.id.key_list)).getCurrentItem();
        tap(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.key_list + ":" + page)
                .getView().findViewById(R.id.lock_manage));
        return next();
    }

    public static void idle(long ms) {
        // Runs every task due within the given time on the paused main looper; idle(0) runs only
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public Activity top() {
        return screens.peek().get();
    }

    /** A tap that BleUtils' double-tap guards (they read the wall clock) let through. */
    public static void tap(View view) {
        // Zeroing both times means the guards never see this tap as too close to the last one.
        ReflectionHelpers.setStaticField(BleUtils.class, "lastTapTime", 0L);
        ReflectionHelpers.setStaticField(BleUtils.class, "lastClickTime", 0L);
        view.performClick();
        // Runs whatever the click posted to the main looper.
        idle(0);
    }

    public Flow tap(int id) {
        // Returns this so taps chain, as in tap(a).tap(b).close().
        tap(top().findViewById(id));
        return this;
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the screen that the top one started last; the top one pauses. */
    public <T extends Activity> T next() {
        ShadowActivity top = shadowOf(top());
        // Only peeks, so the for-result queue is consumed below only when it matches this start.
        ShadowActivity.IntentForResult request = top.peekNextStartedActivityForResult();
        Intent intent = top.getNextStartedActivity();
        // The same Intent object in both queues means the start was a startActivityForResult.
        // Taking it off that queue too keeps the two queues in step for the next call.
        boolean sameStart = request != null && request.intent == intent;
        if (sameStart) top.getNextStartedActivityForResult();
        // A negative request code returns no result on Android, so close() must not deliver one.
        // If nothing was started, intent is null and push() throws.
        return push(intent, sameStart && request.requestCode >= 0);
    }

    public <T extends Activity> T open(Intent intent) {
        return push(intent, false);
    }

    private <T extends Activity> T push(Intent intent, boolean result) {
        // The current top pauses before the new screen is built, as Android pauses the old screen
        // before the new one resumes.
        if (!screens.isEmpty()) screens.peek().pause();
        Class<T> type = (Class<T>) ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.push(controller);
        started.push(intent);
        forResult.push(result);
        return controller.get();
    }

    /** The top screen has finished: it goes, and the one under it gets its result and resumes. */
    public <T extends Activity> T close() {
        Activity gone = top();
        Intent intent = started.pop();
        // The screen is torn down in Android's order, pause then stop then destroy, before its
        // result is delivered.
        screens.pop().pause().stop().destroy();
        if (forResult.pop()) {
            // The result goes to the new top under the intent that started the closed screen, with
            // the code and data that screen set.
            shadowOf(top()).receiveResult(intent, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
        }
        // As Android, which does not resume a screen that finished on the result
        if (!top().isFinishing()) screens.peek().resume();
        // Runs anything the result or the resume posted.
        idle(0);
        return (T) top();
    }

    /** The admin login a screen asks for first: types the password, sends it and waits for the lock. */
    public UserLoginActivity login(int row, String password) {
        // The row tap starts the login screen, which next() then opens on top.
        tap(row);
        UserLoginActivity login = next();
        type(login, R.id.password, password);
        tap(R.id.sure);
        idle(1000);
        return login;
    }
}
