/*
 * Tests the section screen BankuaiActivity against the ForumServerRule server. start() runs the
 * screen through resume but leaves it without layout; open() also makes it visible. The list
 * helpers read the commonlist adapter: rows() leaves out the footer, and subject() reads a row's
 * JSON. The tests cover the first and next page, retrying a failed next page, showing a cached
 * first page, the sub-forum flag, and the login, post and share taps.
 */
package com.jalsaren.banma.topic;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.SharePopupWindow;
import com.jalsaren.android.widget.SubThreadPopupWindow;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.stubserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class BankuaiActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** The forum screen as a tap in the forum list starts it, not yet shown. */
	ActivityController<BankuaiActivity> start(String fid, String name) {
		Intent intent = new Intent();
		intent.putExtra("fid", fid);
		intent.putExtra("fname", name);
		// The icon URL is built from the running server's address.
		intent.putExtra("ficonurl", rule.server.url() + "files/forum.png");
		return Robolectric.buildActivity(BankuaiActivity.class, intent).create().start().resume();
	}

	BankuaiActivity open(String fid, String name) {
		return start(fid, name).visible().get();
	}

	static ListView list(BankuaiActivity forum) {
		return (ListView) forum.findViewById(R.id.commonlist);
	}

	/** The rows shown, without the "load more" footer. */
	static int rows(BankuaiActivity forum) {
		// For example, an adapter count of 11 with one footer gives 10 rows.
		return list(forum).getAdapter().getCount() - list(forum).getFooterViewsCount();
	}

	static String subject(BankuaiActivity forum, int row) throws Exception {
		return ((JSONObject) list(forum).getAdapter().getItem(row)).getString("subject");
	}

	@Test
	public void showsTheNewestThreadsAndAppendsTheNextPageAtTheEnd() throws Exception {
		// laid out once page 1 is in, so that only the scroll below reaches the end
		ActivityController<BankuaiActivity> c = start("2", "手游综合");
		BankuaiActivity forum = c.get();
		waitFor(() -> rows(forum) == 10);
		// visible() lays out the list only now, after page 1 has arrived.
		assertEquals(10, rows(c.visible().get()));
		// The row view is built through the adapter so the text it binds can be read without
		// scrolling.
		View row = list(forum).getAdapter().getView(0, null, list(forum));
		assertEquals("新手问答第12期", ((TextView) row.findViewById(R.id.cell_tuijian_subject)).getText().toString());
		// the last key the row binds, so the row has them all
		assertEquals("顶一下", ((TextView) row.findViewById(R.id.cell_tuijian_reply_message1)).getText().toString());
		// Twenty half-height scrolls reach the end of the list, which asks for page 2.
		for (int i = 0; i < 20; i++) {
			list(forum).scrollListBy(list(forum).getHeight() / 2);
		}
		// Page 2 adds 2 rows, newest first: row 0 is "第12期", so row 2 is "第10期" and row 11 is
		// "第1期".
		waitFor(() -> rows(forum) == 12);
		assertEquals("新手问答第10期", subject(forum, 2));
		assertEquals("新手问答第1期", subject(forum, 11));
	}

	@Test
	public void asksForAFailedNextPageAgain() throws Exception {
		ActivityController<BankuaiActivity> c = start("2", "手游综合");
		BankuaiActivity forum = c.get();
		waitFor(() -> rows(forum) == 10);
		c.visible();
		// The server is stopped before scrolling, so the next-page request fails. The wait lasts
		// until isloading drops back to false.
		rule.server.stop();
		for (int i = 0; i < 20; i++) {
			list(forum).scrollListBy(list(forum).getHeight() / 2);
		}
		waitFor(() -> !forum.isloading);
		// A new server is started and BANMA_URL is pointed at it. Scrolling up one height and back
		// down reaches the end again, which asks for page 2 once more.
		rule.server = ForumServer.start(0);
		SystemSetting.BANMA_URL = rule.server.url();
		list(forum).scrollListBy(-list(forum).getHeight());
		list(forum).scrollListBy(list(forum).getHeight());
		waitFor(() -> rows(forum) == 12);
		assertEquals("新手问答第10期", subject(forum, 2));
	}

	@Test
	public void showsTheCachedFirstPageBeforeTheServerAnswers() throws Exception {
		BankuaiActivity forum = open("2", "手游综合");
		waitFor(() -> rows(forum) >= 10);
		// The server is stopped after page 1 was shown once. The second screen is not waited on,
		// yet it has 10 rows at once, so they come from the cache.
		rule.server.stop();
		BankuaiActivity again = start("2", "手游综合").get();
		assertEquals(10, rows(again));
		assertEquals("新手问答第12期", subject(again, 0));
	}

	@Test
	public void flagsSubForumsOnlyWhenThereAreSome() throws Exception {
		BankuaiActivity none = open("3", "礼包发放");
		BankuaiActivity two = open("2", "手游综合");
		View flag = two.findViewById(R.id.actionbar_bankuai_subflag);
		// Section fid 3 lists one row and has no sub-forums, so its flag stays GONE. Section fid 2
		// shows the flag.
		waitFor(() -> flag.getVisibility() == View.VISIBLE && rows(none) == 1);
		assertEquals(View.GONE, none.findViewById(R.id.actionbar_bankuai_subflag).getVisibility());
		// A tap on the title starts SubThreadPopupWindow with the two sub-forums as a JSON string.
		two.findViewById(R.id.actionbar_bankuai_title).performClick();
		Intent popup = shadowOf(two).getNextStartedActivity();
		assertEquals(SubThreadPopupWindow.class.getName(), popup.getComponent().getClassName());
		JSONArray subs = new JSONArray(popup.getStringExtra("subthread"));
		assertEquals(2, subs.length());
		assertEquals("角色扮演", subs.getJSONObject(0).getString("name"));
	}

	@Test
	public void postAsksForALoginFirstAndSharesTheForum() throws Exception {
		BankuaiActivity forum = open("2", "手游综合");
		waitFor(() -> rows(forum) >= 10);
		View post = forum.findViewById(R.id.bankuai_post);
		// Without a user, post starts LoginActivity by action, for a result, with the login
		// request code.
		post.performClick();
		IntentForResult login = shadowOf(forum).getNextStartedActivityForResult();
		assertEquals("com.jalsaren.banma.login.LoginActivity", login.intent.getAction());
		assertEquals("login", login.intent.getStringExtra("type"));
		assertEquals(SystemSetting.LOGINACTIVITYCODE, login.requestCode);
		// Once user info is set, the same tap starts AddNewTopicActivity with the fid and the
		// section's typeArray.
		SystemSetting.setUserInfo(new JSONObject("{\"uid\":\"1\",\"token\":\"t1\",\"groupid\":\"11\"}"));
		post.performClick();
		Intent topic = shadowOf(forum).getNextStartedActivity();
		assertEquals(AddNewTopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("2", topic.getStringExtra("fid"));
		assertEquals("攻略", new JSONArray(topic.getStringExtra("typeArray")).getJSONObject(0).getString("typename"));
		((View) forum.findViewById(R.id.ibtn_right).getParent()).performClick();
		Intent share = shadowOf(forum).getNextStartedActivity();
		assertEquals(SharePopupWindow.class.getName(), share.getComponent().getClassName());
		assertEquals("2", share.getStringExtra("id"));
		assertEquals("fid", share.getStringExtra("type"));
		assertEquals("手游综合", share.getStringExtra("title"));
	}
}
