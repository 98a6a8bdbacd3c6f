package com.velvara.bluetoothunlock.KeyManage.Finger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerListActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void aFingerFollowsTheLocksEnrolmentIsNamedAndListed() throws Exception {
        flow.lock.addUser(2, "Thumb", "00000001");
        FingerListActivity list = Keys.list(flow, R.id.func_finger);
        assertEquals(Arrays.asList("Thumb"), Keys.names(list.findViewById(R.id.finger_list)));
        Keys.addAndCancel(flow, R.id.add_finger, 0x51);
        AddFingerActivity add = flow.tap(R.id.add_finger).next();
        Flow.idle(1000);
        flow.lock.reportFinger(1, "00000002");
        Flow.idle(1000);
        assertEquals(add.getString(R.string.add_finger_step_1), Flow.toast());
        flow.lock.reportFinger(131, "00000002");
        Flow.idle(1000);
        assertEquals(add.getString(R.string.add_finger_step_6), Flow.toast());
        flow.lock.reportFinger(255, "00000002");
        Flow.idle(1000);
        AddFingerCommitActivity commit = flow.next();
        Keys.awaitTimer(commit, 1000);
        Flow.type(commit, R.id.finger_name, "Index");
        StandInLock.User finger = Keys.save(flow, commit, 2);
        assertEquals("Index", finger.name);
        assertArrayEquals(new byte[]{0, 0, 0, 2}, finger.key);
        assertEquals(0, finger.mode);
        assertEquals(Arrays.asList("Index", "Thumb"), Keys.names(list.findViewById(R.id.finger_list)));
    }
}
