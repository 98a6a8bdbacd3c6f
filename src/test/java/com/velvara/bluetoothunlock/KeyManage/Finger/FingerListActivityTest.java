/*
 * Robolectric tests of the fingerprint list and of adding a finger. The lock's enrolment reports
 * drive AddFingerActivity, which toasts each step and opens AddFingerCommitActivity on the last
 * one. The commit screen names the key or falls back to a default name, and Keys.save checks what
 * the lock keeps. The last test checks that the list's footer row asks for nothing, and that an
 * add and a delete made after the lock dropped this phone leave the lock unchanged without
 * crashing.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FingerListActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void aFingerFollowsTheLocksEnrolmentIsNamedAndListed() throws Exception {
        flow.lock.addUser(2, "Thumb", "00000001");
        FingerListActivity list = Keys.list(flow, R.id.func_finger);
        // The list is read from the lock's single existing finger.
        assertEquals(Arrays.asList("Thumb"), Keys.names(list.findViewById(R.id.finger_list)));
        Keys.addAndCancel(flow, R.id.add_finger, 0x51);
        AddFingerActivity add = flow.tap(R.id.add_finger).next();
        // The idle lets the add screen send its enrolment command before the lock starts
        // reporting.
        Flow.idle(1000);
        flow.lock.reportFinger(1, "00000002");
        Flow.idle(1000);
        // Each report is followed by an idle, and the toast for that step is checked.
        assertEquals(add.getString(R.string.add_finger_step_1), Flow.toast());
        flow.lock.reportFinger(131, "00000002");
        Flow.idle(1000);
        assertEquals(add.getString(R.string.add_finger_step_6), Flow.toast());
        flow.lock.reportFinger(255, "00000002");
        Flow.idle(1000);
        // The final report opens the commit screen.
        AddFingerCommitActivity commit = flow.next();
        // The commit screen is awaited on its timer before the name is typed.
        Keys.awaitTimer(commit, 1000);
        Flow.type(commit, R.id.finger_name, "Index");
        StandInLock.User finger = Keys.save(flow, commit, 2);
        assertEquals("Index", finger.name);
        // The report's string "00000002", read in hex pairs, becomes the four key bytes 00 00 00
        // 02.
        assertArrayEquals(new byte[]{0, 0, 0, 2}, finger.key);
        // No period was chosen, so the key is saved with mode 0.
        assertEquals(0, finger.mode);
        // The list refreshes from its own timer, which is awaited before its rows are read.
        Keys.awaitTimer(list, 1000);
        assertEquals(Arrays.asList("Index", "Thumb"), Keys.names(list.findViewById(R.id.finger_list)));
    }

    @Test
    public void aFingerIsAddedWithItsDefaultNameWhenThePeriodIsLeftUnchosen() throws Exception {
        flow.lock.addUser(2, "Thumb", "00000001");
        FingerListActivity list = Keys.list(flow, R.id.func_finger);
        AddFingerCommitActivity commit = Keys.enrol(flow, R.id.add_finger, () -> flow.lock.reportFinger(255, "00000002"));
        flow.tap(R.id.valid_period_rl).next();
        // The period screen closes without a result, so the commit screen keeps the long period
        // checked next.
        flow.close();
        assertEquals(commit.getString(R.string.long_period), Flow.text(commit, R.id.validity_period));
        StandInLock.User finger = Keys.save(flow, commit, 2);
        // No name was typed, so the lock gets the default fingerprint name.
        assertEquals(commit.getString(R.string.defaultname_fingerprint), finger.name);
        Keys.awaitTimer(list, 1000);
        assertEquals(Arrays.asList(finger.name, "Thumb"), Keys.names(list.findViewById(R.id.finger_list)));
    }

    @Test
    public void aDeleteIsAskedOnlyOnAFingersRowAndNoAddOrDeleteCrashesOnceTheLockHasDroppedThePhone() throws Exception {
        flow.lock.addUser(2, "Thumb", "00000001");
        FingerListActivity list = Keys.list(flow, R.id.func_finger);
        ListView rows = list.findViewById(R.id.finger_list);
        // One finger row plus the footer makes two adapter items.
        assertEquals(2, rows.getAdapter().getCount());
        // Index 1 is the footer, which must open no delete dialog.
        Keys.longPress(rows, 1);
        Dialog asked = ShadowDialog.getLatestDialog();
        // This passes whether no dialog was ever made or an older one is no longer showing.
        assertFalse(asked != null && asked.isShowing());
        Keys.enrol(flow, R.id.add_finger, () -> flow.lock.reportFinger(255, "00000002"));
        // The lock drops this phone after the finger has been read but before the save.
        flow.lock.deletePhone();
        Flow.idle(1000);
        flow.tap(R.id.sure);
        // The save tap and the six idle seconds let the unanswered save play out. Back then closes
        // the add screen and the second close closes the commit screen.
        Flow.idle(6000);
        flow.tap(R.id.back).close();
        flow.close();
        Keys.awaitTimer(list, 1000);
        Keys.longPress(rows, 0);
        // The delete on the remaining finger also goes to a lock that no longer knows the phone.
        Flow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete));
        Flow.idle(6000);
        // Neither the add nor the delete changed the list: only the old finger is left.
        assertEquals(Arrays.asList("Thumb"), Keys.names(rows));
    }
}
