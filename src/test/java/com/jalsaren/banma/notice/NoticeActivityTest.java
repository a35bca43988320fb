/*
 * Tests NoticeActivity's three tabs, which show replies to the user's threads, system notices and
 * conversations, on a stub server seeded through its API. In the first test cat applies for
 * mission 1, posts a thread and draws the reward, while dog replies and sends a message; the test
 * then reads row 0 of each tab and follows its click. The second test fills each tab with 12 items
 * and, tab by tab, makes page 2 go out with a logged-out token under the server's lock, logs back
 * in, and pages to the end.
 */
package com.jalsaren.banma.notice;

import static com.jalsaren.banma.ForumServerRule.footer;
import static com.jalsaren.banma.ForumServerRule.rows;
import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.stubserver.ForumServer;
import com.jalsaren.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	static ListView list(NoticeActivity n) {
		return (ListView) n.findViewById(R.id.commonlist);
	}

	/** Row 0 of the tab shown, once the server has answered with it. */
	static View firstRow(NoticeActivity n, String key, String prefix) throws Exception {
		// Waits for a real row beyond the footer whose item 0 JSON text contains prefix, so a row
		// left over from the previous tab cannot satisfy the wait.
		waitFor(() -> list(n).getAdapter().getCount() > list(n).getFooterViewsCount()
				&& ((JSONObject) list(n).getAdapter().getItem(0)).toString().contains(prefix));
		return list(n).getAdapter().getView(0, null, list(n));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsRepliesSystemNoticesAndConversationsAndOpensThem() throws Exception {
		String cat = rule.logIn("login/reg", "cat", "pw");
		// dog registers directly on the server, so the app stays logged in as cat.
		String dog = rule.server.call("login/reg", "uname", "dog", "passwd", "pw").get("token").getAsString();
		rule.server.call("task/apply", "taskid", "1", "token", cat);
		String tid = rule.server.call("forum/newThread", "fid", "2", "title", "求组队", "content", "一起玩", "token", cat)
				.get("tid").getAsString();
		// Drawing mission 1 after the thread was posted produces the system notice checked on tab
		// 1.
		rule.server.call("task/draw", "taskid", "1", "token", cat);
		rule.server.call("forum/replay", "tid", tid, "message", "我来", "token", dog);
		// toUid 3 is cat, the same id that PMActivityTest sends to.
		rule.server.call("home/sendPm", "toUid", "3", "message", "在吗", "token", dog);
		NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class).setup().get();

		View row = firstRow(n, "msg", "dog 回复了您的帖子");
		assertEquals("dog 回复了您的帖子 求组队：我来", text(row, R.id.cell_replytome_content));
		row.findViewById(R.id.cellrootview).performClick();
		Intent thread = shadowOf(n).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(tid, thread.getStringExtra("contentid"));
		// threadid carries the forum id 2 that the thread was posted in.
		assertEquals("2", thread.getStringExtra("threadid"));

		SwitchTabWidget tabs = (SwitchTabWidget) n.findViewById(R.id.mySwitchTab);
		tabs.setSwitched(1);
		row = firstRow(n, "msg", "您完成了任务");
		assertEquals("您完成了任务“发表一篇新帖”，获得20斑马币", text(row, R.id.cell_replytome_content));

		tabs.setSwitched(2);
		row = firstRow(n, "msg", "在吗");
		// The label is split over two cells, the sender's name and the 对我说 text.
		assertEquals("dog对我说", text(row, R.id.cell_pm_lable2) + text(row, R.id.cell_pm_lable3));
		assertEquals("在吗", text(row, R.id.cell_pm_msg));
		row.findViewById(R.id.cellrootview).performClick();
		Intent pm = shadowOf(n).getNextStartedActivity();
		assertEquals(PMActivity.class.getName(), pm.getComponent().getClassName());
		// toUid is the other party, dog, as in PMActivityTest.
		assertEquals("4", pm.getStringExtra("toUid"));
		assertEquals("2", pm.getStringExtra("plid"));	// the seed has conversation 1
	}

	@Test
	public void aLaterPageRefusedForAStaleTokenIsAskedForAgainOnEachTab() throws Exception {
		String cat = rule.logIn("login/reg", "cat", "pw");
		String tid = rule.server.call("forum/newThread", "fid", "2", "title", "求组队", "content", "一起玩", "token", cat)
				.get("tid").getAsString();
		// system notices come only of sign-ins, claims and missions, so the server's own notice() adds them
		Method notice = ForumServer.class.getDeclaredMethod("notice", String.class, String.class);
		// setAccessible is needed because the method is looked up with getDeclaredMethod; each
		// call adds a notice for user 3, cat.
		notice.setAccessible(true);
		for (int i = 0; i < 12; i++) {	// 12 of each kind: a page of 10 and a page of 2
			// A new sender each round gives 12 separate conversations on tab 2 rather than one
			// conversation of 12 messages.
			String dog = rule.server.call("login/reg", "uname", "dog" + i, "passwd", "pw").get("token").getAsString();
			rule.server.call("forum/replay", "tid", tid, "message", "我来", "token", dog);
			rule.server.call("home/sendPm", "toUid", "3", "message", "在吗", "token", dog);
			notice.invoke(rule.server, "3", "通知" + i);
		}
		NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		SwitchTabWidget tabs = (SwitchTabWidget) n.findViewById(R.id.mySwitchTab);
		for (int tab = 0; tab < 3; tab++) {
			tabs.setSwitched(tab);
			// Page 1 of each tab holds 10 rows and offers more.
			waitFor(() -> rows(list(n)) == 10 && footer(list(n)).equals("加载更多"));
			// The token logged out here is the one the previous tab's re-login stored, so every
			// tab starts page 2 with a stale token.
			rule.server.call("login/loginout", "token", SystemSetting.token);
			synchronized (rule.server) {	// no answer before page 2 is asked for with the stale token
				list(n).setSelection(9);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals("正在加载...", footer(list(n)));
				rule.logIn("login", "cat", "pw");
			}
			waitFor(() -> {
				list(n).setSelection(rows(list(n)) - 1);
				return footer(list(n)).equals("没有更多了");
			});
			// 10 rows plus 2 rows: the retried page 2 was added once.
			assertEquals(12, rows(list(n)));
		}
	}
}
