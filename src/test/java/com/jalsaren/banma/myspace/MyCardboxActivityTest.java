/*
 * Checks that MyCardboxActivity shows the user's header and the codes claimed through mall/sales,
 * newest first. The test registers eve, claims sales 16 and then sales 11 at zero coin cost, and
 * waits for two rows. It then reads the header texts from the window's decor view and the row
 * cells from the adapter.
 */
package com.jalsaren.banma.myspace;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.gift.GiftDetailActivityTest.text;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;

@RunWith(RobolectricTestRunner.class)
public class MyCardboxActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@Test
	public void listsTheCodesThisUserClaimedNewestFirstWithTheUsersCoins() throws Exception {
		String token = rule.logIn("login/reg", "eve", "123456");
		// This claim comes first, so its code is expected in the second row and the later claim's
		// code in row 0.
		rule.server.call("mall/sales", "mallId", "6", "salesId", "16", "paiCoinNum", "0", "token", token);
		rule.server.call("mall/sales", "mallId", "1", "salesId", "11", "paiCoinNum", "0", "token", token);
		MyCardboxActivity box = Robolectric.buildActivity(MyCardboxActivity.class).setup().get();
		ListView list = (ListView) box.findViewById(R.id.cardlist);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// text() takes a View, so the header cells are looked up from the window's decor view,
		// which contains every view of the activity.
		View top = box.getWindow().getDecorView();
		assertEquals("eve的保管箱", text(top, R.id.cardlist_username));
		assertEquals("新手上路", text(top, R.id.cardlist_usergroup));
		assertEquals("斑马币：0   斑马X：0", text(top, R.id.cardlist_userpoint));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("开心消消乐新手礼包", text(row, R.id.cell_mybox_commodityname));
		assertEquals("开心消消乐", text(row, R.id.cell_mybox_gamename));
		assertEquals("XXL-7Q2M-K8PA", text(row, R.id.cell_mybox_card));
		// The claim time is shown in the yyyy-MM-dd form that LocalDate.toString gives for today.
		assertEquals(LocalDate.now().toString(), text(row, R.id.cell_mybox_time));
		assertEquals("XXL-W1E2-R3T4", text(list.getAdapter().getView(1, null, list), R.id.cell_mybox_card));
	}
}
