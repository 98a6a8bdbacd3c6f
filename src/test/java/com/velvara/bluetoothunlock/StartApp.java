/*
 * One Robolectric run that boots the app from its launcher intent, follows the splash into the
 * next screen and dumps that screen. start drives the steps, launch builds any activity named by
 * an intent through its full setup, and print walks the view tree depth first. The NATIVE graphics
 * mode on the class is what lets the decor view and dialogs draw real pixels into the Bitmap.
 */
package com.velvara.bluetoothunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.bluetoothunlock.lock.StandInLock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone would, with Robolectric as the host: the launcher activity that the
 * manifest names for MAIN/LAUNCHER, under Ble4thApplication, then the screen that the splash opens
 * after its 2 s. Prints the texts that screen and its dialogs show and saves its picture as
 * target/start-screen.png. A stand-in type 3 lock is in range. Not a test (the name does not end
 * in Test); run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInLock lock = StandInLock.install(3);
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // After 2 s the splash has asked for its next activity. Robolectric only records that
        // intent, so launch builds the activity here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity screen = launch(shadowOf(splash).getNextStartedActivity());

        System.out.println("Stand-in lock in range: type " + lock.type + " at " + lock.mac);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View window = screen.getWindow().getDecorView();
        print(window);
        // setup() has already laid out the window, which gives it a size. A width or height of 0
        // would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        // Each dialog on top, centred over the dimmed screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that were shown and then dismissed, so only those
            // still showing are drawn.
            if (!dialog.isShowing()) continue;
            View box = dialog.getWindow().getDecorView();
            System.out.println("Dialog: " + dialog.getClass().getSimpleName());
            print(box);
            // Dims everything drawn so far, including earlier dialogs, with black at alpha 0x99.
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.save();
            // Centres the dialog. For example, a 1080 px wide picture and a 900 px wide box give
            // an offset of (1080 - 900) / 2 = 90.
            canvas.translate((picture.getWidth() - box.getWidth()) / 2f, (picture.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", "start-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    /** Starts the activity an intent names, as the system would. */
    private static Activity launch(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // Buttons and EditTexts are TextViews too, so their visible, non-empty texts are printed
        // as well.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // The instanceof test sits in the loop condition, so a view that is not a group has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
