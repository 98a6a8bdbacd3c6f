package com.velvara.bluetoothunlock.KeyManage.Password;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordListActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void listShowsTheEmptyViewThenPagesOnRefreshAndScroll() throws Exception {
        PasswordListActivity list = Keys.list(flow, R.id.func_password);
        Keys.awaitTimer(list, 1500);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        for (int i = 1; i <= 7; i++) flow.lock.addUser(0, "Pin " + i, "12345" + i);
        Keys.drag(list.findViewById(R.id.refresh_layout), 600);
        ViewGroup rows = list.findViewById(R.id.password_list);
        System.out.println("DBG count=" + ((android.widget.ListView) rows).getAdapter().getCount() + " children=" + rows.getChildCount() + " h=" + rows.getHeight() + " refreshing=" + ((android.support.v4.widget.SwipeRefreshLayout) list.findViewById(R.id.refresh_layout)).isRefreshing() + " rl h=" + list.findViewById(R.id.refresh_layout).getHeight());
        assertEquals(Arrays.asList("Pin 5", "Pin 4", "Pin 3", "Pin 2", "Pin 1"), Keys.names(rows));
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
        Keys.drag(rows, -300);
        assertEquals(Arrays.asList("Pin 7", "Pin 6", "Pin 5", "Pin 4", "Pin 3", "Pin 2", "Pin 1"), Keys.names(rows));
    }
}
