/*
 * Tests the mode screen that the lock's page opens after an admin-password login. Its three-row
 * list ticks the lock's current mode, saving writes the ticked row's mode to the lock, and admin
 * mode ends once the screens close; open() repeats the login for each visit.
 */
package com.velvara.bluetoothunlock.Main.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;

import com.velvara.bluetoothunlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternManageActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void theLocksModeIsTickedAndSavedAsChosen() {
        flow.lock.setMode(2);
        flow.main();
        flow.manager();
        PatternManageActivity pattern = open();
        assertEquals(pattern.getString(R.string.pattern_dnd_hint), Flow.text(pattern, R.id.mode_setting_hint));
        // Rows count from 0, so mode 2 is the third row.
        assertTicked(pattern, 2);
        // saved without a tap, the lock keeps its mode
        flow.tap(R.id.save_btn);
        Flow.idle(1000);
        assertEquals(pattern.getString(R.string.func_edit_success), Flow.toast());
        assertTrue(pattern.isFinishing());
        assertEquals(2, flow.lock.getMode());
        flow.close();
        Flow.idle(1000);
        assertFalse("out of admin mode when the screen is left", flow.lock.isAdmin());

        pattern = open();
        ListView list = pattern.findViewById(R.id.pattern_lv);
        // Clicking row 1 moves the tick there before saving.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTicked(pattern, 1);
        flow.tap(R.id.save_btn);
        Flow.idle(1000);
        assertEquals(1, flow.lock.getMode());
    }

    private PatternManageActivity open() {
        flow.login(R.id.pattern_setting, flow.lock.getAdminPassword());
        // The login screen is closed first, so that next() yields the mode screen it started.
        flow.close();
        PatternManageActivity pattern = flow.next();
        Flow.idle(1000);
        return pattern;
    }

    private static void assertTicked(PatternManageActivity pattern, int row) {
        ListView list = pattern.findViewById(R.id.pattern_lv);
        // This lets the list lay out its rows, since getChildAt gives null for a row that is not
        // laid out.
        Flow.idle(100);
        for (int i = 0; i < 3; i++) {
            ImageView tick = list.getChildAt(i).findViewById(R.id.record_searching_list_image);
            // A row counts as ticked when its image shares the ok drawable's constant state, and
            // only the given row may match.
            assertEquals(i == row, tick.getDrawable().getConstantState()
                    .equals(pattern.getDrawable(R.drawable.common_body_list_ok_n).getConstantState()));
        }
    }
}
