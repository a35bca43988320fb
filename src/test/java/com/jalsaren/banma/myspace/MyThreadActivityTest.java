/*
 * Tests MyThreadActivity, whose two tabs each hold a fragment that pages the user's threads or
 * replies from the stub server. Paging is driven by selecting the last row until the fragment's
 * isloading and hasMore both turn false. A long drag reloads page 1, and the cached jsonArray
 * reference shows when the reload's answer has replaced it. The second test runs each tab through
 * the stale-token case: page 1 loads, the token is logged out, page 2 is requested under the
 * server's lock, ann logs back in, and the list is paged to the end.
 */
package com.jalsaren.banma.myspace;

import static com.jalsaren.banma.ForumServerRule.footer;
import static com.jalsaren.banma.ForumServerRule.rows;
import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.myspace.MyCreditRecordActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class MyThreadActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@Test
	public void pagesMyThreadsAndRepliesNewestFirstAndOpensTheThread() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		// The new thread becomes ann's newest, so it is expected as row 0, with its tid checked on
		// the click below.
		String tid = rule.server.call("forum/newThread", "token", token, "fid", "3", "title", "新礼包", "content", "快来领")
				.get("tid").getAsString();
		rule.server.call("forum/replay", "token", token, "tid", "101", "message", "沙发");
		MyThreadActivity a = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
		MythreadFragment threads = a.mythreadFragment;
		// Selecting the last row on each poll asks for the next page once the previous one has
		// arrived.
		waitFor(() -> {	// pages 1 and 2, then an empty page 3
			threads.mListView.setSelection(threads.listAdapter.getCount() - 1);
			return !threads.isloading && !threads.hasMore;
		});
		// The 14 threads ann already has plus the new one make 15.
		assertEquals(15, threads.listAdapter.getCount());
		// a long pull reloads page 1; paging then goes on to the end again
		threads.mListView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		MyCreditRecordActivityTest.drag(threads.mPullToRefreshView, 600);
		assertEquals(2, threads.mPullToRefreshView.getPullToRefreshViewState());
		org.json.JSONArray shown = threads.jsonArray;	// the cached page 1, until the answer replaces it
		// References are compared rather than contents, since the reloaded page 1 holds the same
		// rows.
		waitFor(() -> threads.jsonArray != shown);
		waitFor(() -> {
			threads.mListView.setSelection(threads.listAdapter.getCount() - 1);
			return !threads.isloading && !threads.hasMore;
		});
		// Still 15 after the reload and the paging that follows, so the reloaded page did not add
		// its rows a second time.
		assertEquals(15, threads.listAdapter.getCount());
		View row = threads.listAdapter.getView(0, null, threads.mListView);
		assertEquals("新礼包", text(row, R.id.cell_mythread_title));
		assertEquals("【礼包发放】", text(row, R.id.cell_mythread_bankuai));
		assertEquals("0 | 0", text(row, R.id.cell_mythread_readtimes));
		assertEquals("五月礼包", text(threads.listAdapter.getView(1, null, threads.mListView), R.id.cell_mythread_title));
		row.findViewById(R.id.cellrootview).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The row opens WebViewActivity with the tid that forum/newThread returned.
		assertEquals(tid, page.getStringExtra("contentid"));

		// Clicking tab item 1 brings up the replies fragment; idling lets the switch and its first
		// request start.
		a.mytabWidget.tabitems.get(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MyreplyFragment replies = a.myreplyFragment;
		// Ann's existing reply plus the 沙发 reply make two.
		waitFor(() -> replies.listAdapter.getCount() == 2 && !replies.hasMore);
		row = replies.listAdapter.getView(0, null, replies.mListView);
		assertEquals("沙发", text(row, R.id.cell_mythread_title));
		assertEquals("【手游综合】", text(row, R.id.cell_mythread_bankuai));
		row.findViewById(R.id.cellrootview).performClick();
		// A reply's row opens the thread it was posted in, tid 101.
		assertEquals("101", shadowOf(a).getNextStartedActivity().getStringExtra("contentid"));
	}

	@Test
	public void aLaterPageRefusedForAStaleTokenIsAskedForAgainAndARefreshPagesOn() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		for (int i = 0; i < 12; i++) {	// ann has 14 threads and a reply of her own, and now 13 replies
			rule.server.call("forum/replay", "token", token, "tid", "101", "message", "顶" + i);
		}
		MyThreadActivity a = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
		// Expected totals per tab: 14 threads, and 13 replies made of the existing one plus the 12
		// posted above.
		int[] all = {14, 13};
		for (int tab = 0; tab < 2; tab++) {
			a.mytabWidget.setSwitched(tab);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = a.findViewById(R.id.commonlist);
			// Page 1 holds 10 rows and its footer offers more.
			waitFor(() -> rows(list) == 10 && footer(list).equals("加载更多"));
			// Logs out whatever token SystemSetting holds now; on the second tab that is the one
			// the first tab's re-login stored.
			rule.server.call("login/loginout", "token", SystemSetting.token);
			synchronized (rule.server) {	// no answer before page 2 is asked for with the stale token
				list.setSelection(9);
				shadowOf(Looper.getMainLooper()).idle();
				// The footer switches to the loading text as soon as page 2 is requested, while
				// the lock still holds the answer back.
				assertEquals("正在加载...", footer(list));
				rule.logIn("login", "ann", "123456");
			}
			// The final footer text appears only once the last, empty page has come back.
			waitFor(() -> {
				list.setSelection(rows(list) - 1);
				return footer(list).equals("没有更多了");
			});
			assertEquals(all[tab], rows(list));
		}
		// replies too: a long pull after the end reloads page 1, and paging goes on to the end again
		MyreplyFragment replies = a.myreplyFragment;
		replies.mListView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		MyCreditRecordActivityTest.drag(replies.mPullToRefreshView, 600);
		// The reference is taken before waiting so the check below sees when the reload's answer
		// replaces page 1.
		org.json.JSONArray shown = replies.jsonArray;
		waitFor(() -> replies.jsonArray != shown);
		waitFor(() -> {
			replies.mListView.setSelection(replies.listAdapter.getCount() - 1);
			return !replies.isloading && !replies.hasMore;
		});
		assertEquals(13, replies.listAdapter.getCount());
	}
}
