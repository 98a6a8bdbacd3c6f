package com.velvara.bluetoothunlock.Widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvara.bluetoothunlock.Main.UI.EditNameActivity;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared widgets in the screens that use them: a name field's byte limit (the lock's name) and
 * the pull-to-load list (the records).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** A name one byte short of the lock name's limit: an emoji (four bytes) is dropped whole. */
    @Test
    public void aNameFieldDropsAnEmojiThatDoesNotFitWhole() {
        Flow flow = new Flow();
        flow.main();
        flow.manager();
        EditNameActivity edit = flow.tap(R.id.edit_lock_name).next();
        Flow.type(edit, R.id.edit_name, "Front door 1234\uD83D\uDE00");
        assertEquals("Front door 1234", Flow.text(edit, R.id.edit_name));
    }

    /** At the list's bottom a drag up loads more; when that load ends, a tap lower down loads nothing. */
    @Test
    public void aTapAfterALoadAtTheListBottomLoadsNothing() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        final RefreshLayout refresh = new RefreshLayout(screen);
        ListView list = new ListView(screen);
        list.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, new String[]{"record 1", "record 2"}));
        refresh.addView(list);
        screen.setContentView(refresh);
        final int[] loads = {0};
        refresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loads[0]++;
            }
        });
        Flow.idle(100);
        touch(refresh, 300, 100);
        assertEquals(1, loads[0]);
        refresh.setLoading(false);
        touch(refresh, 400, 400);
        assertEquals(1, loads[0]);
    }

    private static void touch(RefreshLayout refresh, int fromY, int toY) {
        long down = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        if (toY != fromY) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        Flow.idle(100);
    }
}
