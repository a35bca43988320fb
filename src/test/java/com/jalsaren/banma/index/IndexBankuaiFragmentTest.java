/*
 * Tests of the home sections tab: the section list and the ad pager in its header, the
 * recommended-threads tab, the cached section list that is shown before a reload, and what a new
 * main screen starts at once. The static helpers build the main screen, find the header's
 * ViewPager, count its ads, and tap a row or an ad. Each tap helper returns the next activity that
 * the main screen started.
 */
package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.jalsaren.android.widget.ADpageView;
import com.jalsaren.android.widget.SubThreadPopupWindow;
import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.android.widget.list.FavBankuaiListAdapter;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.topic.BankuaiActivity;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class IndexBankuaiFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	static BaseActivity main(String adurl) {
		// The "adurl" extra decides whether an ad page is started when the screen is built.
		return Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("adurl", adurl)).setup().get();
	}

	static ViewPager pager(View header) {
		// The pager is nested inside the ADpageView of the header.
		return (ViewPager) ((ADpageView) header.findViewById(R.id.index_ad)).findViewById(R.id.viewPager);
	}

	/** The ads in the header's pager. */
	static int ads(View header) {
		// Returns 0 while the header or its pager does not exist yet, so the waits can poll this
		// from the start.
		return header == null || pager(header) == null ? 0 : pager(header).getAdapter().getCount();
	}

	/** Taps a row, or ad n of the pager; what it started. */
	static Intent tap(BaseActivity main, BaseAdapter list, int row, int root) {
		// The row is built with a null convertView in the fragment's list, and the view with id
		// root inside it is clicked.
		list.getView(row, null, main.indexBankuaiFragment.mListView).findViewById(root).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	static Intent tapAd(BaseActivity main, ViewPager pager, int n) {
		((View) pager.getAdapter().instantiateItem(pager, n)).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void showsTheSectionsAndTheirAdsAndOpensThem() throws Exception {
		BaseActivity main = main("");
		IndexBankuaiFragment index = main.indexBankuaiFragment;
		// The seed has three sections and three header ads; the adapter stays null until the first
		// reply.
		waitFor(() -> index.bankuaiAdapter != null && index.bankuaiAdapter.getCount() == 3 && ads(index.header) == 3);
		View row = index.bankuaiAdapter.getView(0, null, index.mListView);
		assertEquals("13", ((TextView) row.findViewById(R.id.cell_bankuai_tieshu_num)).getText().toString());
		Intent forum = tap(main, index.bankuaiAdapter, 0, R.id.cellrootview);
		assertEquals("12", forum.getStringExtra("ftieshu"));
		// The intent started from row 0 is used to build the section screen itself.
		BankuaiActivity section = Robolectric.buildActivity(BankuaiActivity.class, forum).setup().get();
		View flag = section.findViewById(R.id.actionbar_bankuai_subflag);
		// The section's subsection flag appears once that section's data has loaded.
		waitFor(() -> flag.getVisibility() == View.VISIBLE);
		section.findViewById(R.id.actionbar_bankuai_title).performClick();
		// Tapping the section title starts SubThreadPopupWindow, which is built here from that
		// started intent.
		SubThreadPopupWindow subs = Robolectric.buildActivity(SubThreadPopupWindow.class, shadowOf(section).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) subs.findViewById(R.id.subThreadgridView);
		// Grid item 1 opens the subsection with fid 22.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals("22", shadowOf(subs).getNextStartedActivity().getStringExtra("fid"));
		Intent ad = tapAd(main, pager(index.header), 0);
		assertEquals("ad", ad.getStringExtra("contenttype"));
		// The ad opens the server's files/ad.html page with contenttype "ad".
		assertEquals(rule.server.url() + "files/ad.html", ad.getStringExtra("url"));
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(1);	// the review tab
		// The review tab's list has a header of its own, with one ad.
		waitFor(() -> ads(main.assessmentListFragment.header) == 1);
	}

	@Test
	public void showsTheCachedSectionsFirstAndReloadsThemOnAPull() throws Exception {
		IndexBankuaiFragment index = main("").indexBankuaiFragment;
		waitFor(() -> index.bankuaiAdapter != null && index.bankuaiAdapter.getCount() == 3);
		// A new user is registered directly on the server, and the reply gives the token used to
		// post.
		JSONObject u = new JSONObject(rule.server.call("login/reg", "uname", "eve", "passwd", "pw").toString());
		// A new thread in section 3 raises the thread count of row 1 to 2.
		rule.server.call("forum/newThread", "fid", "3", "token", u.getString("token"), "title", "t", "content", "c");
		// Calls onRefresh directly, as a pull would.
		index.onRefresh();
		waitFor(() -> threads(index, 1) == 2);
		// With the server stopped, a new screen can only show what was cached, so the 2 must come
		// from the refreshed data that was stored.
		rule.server.stop();
		IndexBankuaiFragment again = main("").indexBankuaiFragment;
		assertEquals(2, threads(again, 1));
	}

	static int threads(IndexBankuaiFragment index, int row) {
		// optInt gives 0 when an item has no "threads" field.
		return ((JSONObject) index.bankuaiAdapter.getItem(row)).optInt("threads");
	}

	@Test
	public void showsTheRecommendedThreadsAndTheirAdsAndOpensOne() throws Exception {
		BaseActivity main = main("");
		IndexBankuaiFragment index = main.indexBankuaiFragment;
		waitFor(() -> ads(index.header) == 3);
		// Tab item 1 shows the recommended threads: 4 of them, and a header with 2 ads instead of
		// 3.
		index.tabWidget.tabitems.get(1).performClick();
		waitFor(() -> index.tuijianAdapter != null && index.tuijianAdapter.getCount() == 4 && ads(index.header) == 2);
		assertEquals("五月礼包", ((JSONObject) index.tuijianAdapter.getItem(0)).getString("subject"));
		Intent page = tap(main, index.tuijianAdapter, 1, R.id.cell_tuijian_rootview);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("21", page.getStringExtra("threadid"));
		// Row 1 opens a web page that carries both its thread id and its content id.
		assertEquals("201", page.getStringExtra("contentid"));
	}

	@Test
	public void opensTheSplashAdOrTheHomeSectionAtOnce() throws Exception {
		// A non-empty adurl makes the main screen start the ad page at once with that url.
		Intent ad = shadowOf(main("http://ad.example/x")).getNextStartedActivity();
		assertEquals("http://ad.example/x", ad.getStringExtra("url"));
		BaseActivity main = main("");
		waitFor(() -> main.indexBankuaiFragment.bankuaiAdapter != null);
		// Marking a section as the home section needs a logged-in user.
		SystemSetting.setUserInfo(new JSONObject("{uid:'1',token:'t'}"));
		FavBankuaiListAdapter favs = new FavBankuaiListAdapter(main);
		// A single favourite: section 3.
		favs.setJsonArray(new JSONArray("[{favid:'1',id:'3',title:'礼包发放',dateline:'2016-05-21'}]"));
		View cell = favs.getView(0, null, main.indexBankuaiFragment.mListView);
		// This tap stores section 3 under "indexpage1". That value is loaded into SystemSetting,
		// and the next main screen then opens the section straight away.
		cell.findViewById(R.id.cell_favbankuai_swzy).performClick();
		SystemSetting.setIndexPage(main.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("indexpage1", ""));
		Intent forum = shadowOf(main("")).getNextStartedActivity();
		assertEquals("3", forum.getStringExtra("fid"));
		assertEquals("礼包发放", forum.getStringExtra("fname"));
		// A second tap on the same cell, passed back as convertView, leaves a new main screen
		// starting nothing.
		favs.getView(0, cell, main.indexBankuaiFragment.mListView).findViewById(R.id.cell_favbankuai_swzy).performClick();
		assertNull(shadowOf(main("")).getNextStartedActivity());
	}
}
