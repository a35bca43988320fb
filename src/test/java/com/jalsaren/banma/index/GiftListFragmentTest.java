package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.gift.GiftDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.gift.GiftDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class GiftListFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@Test
	public void listsTheGiftsSearchesTheirTitlesAndOpensOne() throws Exception {
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("adurl", "")).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(2);
		shadowOf(main.getMainLooper()).idle();
		GiftListFragment f = main.giftListFragment;
		ListView list = (ListView) f.getView().findViewById(R.id.commonlist);
		waitFor(() -> f.listAdapter.getCount() == 6 && !f.isloading);
		// page 2 is empty: paging ends with the 6 gifts
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		waitFor(() -> !f.hasMore && !f.isloading);
		assertEquals(6, f.listAdapter.getCount());
		View row = f.listAdapter.getView(1, null, list);
		assertEquals("王者荣耀新春礼包", text(row, R.id.cell_gift_title));
		assertEquals("3", text(row, R.id.cell_gift_freemount));
		assertEquals("普发", text(row, R.id.cell_gift_dj));

		View search = f.getView().findViewById(R.id.searchcontent);
		((View) f.getView().findViewById(R.id.ibtn_right).getParent()).performClick();
		assertEquals(View.VISIBLE, search.getVisibility());
		TextView field = (TextView) f.getView().findViewById(R.id.searchtext);
		field.setText("消消乐");
		f.getView().findViewById(R.id.searchbtn).performClick();
		waitFor(() -> f.listAdapter.getCount() == 2 && !f.isloading);
		assertEquals("开心消消乐周末礼包", text(f.listAdapter.getView(1, null, list), R.id.cell_gift_title));
		field.setText("没有这个礼包");
		f.getView().findViewById(R.id.searchbtn).performClick();
		waitFor(() -> f.listAdapter.getCount() == 0 && !f.isloading);
		field.setText("");
		f.getView().findViewById(R.id.searchbtn).performClick();
		waitFor(() -> f.listAdapter.getCount() == 6 && !f.isloading);

		f.listAdapter.getView(2, null, list).findViewById(R.id.cellrootview).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("mallID"));
	}
}
