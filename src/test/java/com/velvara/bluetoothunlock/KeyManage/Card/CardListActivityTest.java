/*
 * Robolectric tests of the card list and of adding a card. The lock reports a card number, the
 * commit screen shows it, and the user names the card and may pass through the validity-period
 * screen before saving. The tests check what the lock then keeps and the order the list shows.
 * They also check that a list with a cancelled delete still refreshes, and that a period screen
 * closed without a result leaves the commit screen open on the long period.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.velvara.bluetoothunlock.KeyManage.Keys;
import com.velvara.bluetoothunlock.Main.UI.Flow;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.lock.StandInLock;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardListActivityTest {
    private final Flow flow = new Flow();

    @Test
    public void aCardTheLockReadsIsNamedGivenItsPeriodAndListed() {
        // An existing card makes the new one the lock's second card of kind 1, which is where
        // Keys.save reads it.
        flow.lock.addUser(1, "Old card", "0badcafe");
        CardListActivity list = Keys.list(flow, R.id.func_card);
        assertEquals(Arrays.asList("Old card"), Keys.names(list.findViewById(R.id.card_list)));
        // Opening and leaving the add screen first checks that the lock stops waiting, before the
        // real enrolment below.
        Keys.addAndCancel(flow, R.id.add_card, 0x4F);
        AddCardCommitActivity commit = Keys.enrol(flow, R.id.add_card, () -> flow.lock.reportCard(255, "a1b2c3d4"));
        // The number the lock reported is shown unchanged on the commit screen.
        assertEquals("a1b2c3d4", Flow.text(commit, R.id.card_num));
        Flow.type(commit, R.id.card_name, "Visitor");
        flow.tap(R.id.valid_period_rl).next();
        // Opening the time period layout and going back is enough for the save to carry mode 1 and
        // week 0x7F.
        flow.tap(R.id.time_period_layout).tap(R.id.back).close();
        StandInLock.User card = Keys.save(flow, commit, 1);
        assertEquals("Visitor", card.name);
        assertEquals(1, card.mode);
        assertEquals(0x7F, card.week);
        // The app lists the new card above the old one, while the lock holds it second.
        assertEquals(Arrays.asList("Visitor", "Old card"), Keys.names(list.findViewById(R.id.card_list)));
    }

    @Test
    public void aCancelledDeleteLeavesTheNextPageToTheList() {
        flow.lock.addUser(1, "Old card", "0badcafe");
        CardListActivity list = Keys.list(flow, R.id.func_card);
        ListView rows = list.findViewById(R.id.card_list);
        // The delete dialog of the first row is opened and cancelled before a new card appears at
        // the lock.
        Keys.longPressAndCancel(rows, 0);
        flow.lock.addUser(1, "New card", "0c0ffee0");
        Keys.pull((SwipeRefreshLayout) list.findViewById(R.id.refresh_layout));
        // The pull must still reload the list: the newer card is listed first.
        assertEquals(Arrays.asList("New card", "Old card"), Keys.names(rows));
    }

    @Test
    public void aPeriodScreenClosedWithoutAnswerKeepsTheCardLongTerm() {
        Keys.list(flow, R.id.func_card);
        AddCardCommitActivity commit = Keys.enrol(flow, R.id.add_card, () -> flow.lock.reportCard(255, "a1b2c3d4"));
        flow.tap(R.id.valid_period_rl).next();
        flow.close(); // as Android closes it, with no result
        // A missing result must not finish the commit screen.
        assertFalse(commit.isFinishing());
        assertEquals(commit.getString(R.string.long_period), Flow.text(commit, R.id.validity_period));
    }
}
