package com.jalsaren.banma.notice;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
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
		String dog = rule.server.call("login/reg", "uname", "dog", "passwd", "pw").get("token").getAsString();
		rule.server.call("task/apply", "taskid", "1", "token", cat);
		String tid = rule.server.call("forum/newThread", "fid", "2", "title", "求组队", "content", "一起玩", "token", cat)
				.get("tid").getAsString();
		rule.server.call("task/draw", "taskid", "1", "token", cat);
		rule.server.call("forum/replay", "tid", tid, "message", "我来", "token", dog);
		rule.server.call("home/sendPm", "toUid", "3", "message", "在吗", "token", dog);
		NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class).setup().get();

		View row = firstRow(n, "msg", "dog 回复了您的帖子");
		assertEquals("dog 回复了您的帖子 求组队：我来", text(row, R.id.cell_replytome_content));
		row.findViewById(R.id.cellrootview).performClick();
		Intent thread = shadowOf(n).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(tid, thread.getStringExtra("contentid"));
		assertEquals("2", thread.getStringExtra("threadid"));

		SwitchTabWidget tabs = (SwitchTabWidget) n.findViewById(R.id.mySwitchTab);
		tabs.setSwitched(1);
		row = firstRow(n, "msg", "您完成了任务");
		assertEquals("您完成了任务“发表一篇新帖”，获得20斑马币", text(row, R.id.cell_replytome_content));

		tabs.setSwitched(2);
		row = firstRow(n, "msg", "在吗");
		assertEquals("dog对我说", text(row, R.id.cell_pm_lable2) + text(row, R.id.cell_pm_lable3));
		assertEquals("在吗", text(row, R.id.cell_pm_msg));
		row.findViewById(R.id.cellrootview).performClick();
		Intent pm = shadowOf(n).getNextStartedActivity();
		assertEquals(PMActivity.class.getName(), pm.getComponent().getClassName());
		assertEquals("4", pm.getStringExtra("toUid"));
		assertEquals("2", pm.getStringExtra("plid"));	// the seed has conversation 1
	}
}
