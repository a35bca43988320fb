/*
 * Tests posting a new topic from a forum section against the server that ForumServerRule provides.
 * open() registers user "eve", opens section fid 2, waits for its first page, taps post, and
 * builds the topic screen from the intent the section recorded. The first test chooses a type and
 * an image by handing results back by hand, submits, then reloads the section to read the new row,
 * its uploaded bytes and the server's thread count. The second test checks the field tips in order
 * and shows that a stale token is refused without creating a thread.
 */
package com.jalsaren.banma.topic;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.TypeSelectPopupWindow;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class AddNewTopicActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Logged in as a new user, the new-topic screen as the section "手游综合" opens it, and the section. */
	AddNewTopicActivity open(BankuaiActivity[] forum) throws Exception {
		// The server's answer to login/reg is stored as the user info, so the post tap goes to the
		// topic screen rather than to a login.
		SystemSetting.setUserInfo(new JSONObject(rule.server.call("login/reg", "uname", "eve", "passwd", "pw").toString()));
		Intent section = new Intent().putExtra("fid", "2").putExtra("fname", "手游综合");
		forum[0] = Robolectric.buildActivity(BankuaiActivity.class, section).setup().get();
		waitFor(() -> BankuaiActivityTest.rows(forum[0]) >= 10);
		forum[0].findViewById(R.id.bankuai_post).performClick();
		// Robolectric only records the intent the section started, so the topic screen is built
		// from that intent here.
		return Robolectric.buildActivity(AddNewTopicActivity.class, shadowOf(forum[0]).getNextStartedActivity()).setup().get();
	}

	static String tip(Activity topic) {
		return ((TextView) topic.findViewById(R.id.errortip)).getText().toString();
	}

	static int threads(ForumServerRule rule) throws Exception {
		// The count comes from getForum with fid 0, in its first forum entry. These tests expect
		// 12 before any post and 13 after one.
		return new JSONObject(rule.server.call("getForum", "fid", "0").toString()).getJSONArray("forums").getJSONObject(0).getInt("threads");
	}

	@Test
	public void postsATopicWithATypeAndAnImageThatShowsFirstInItsSection() throws Exception {
		BankuaiActivity[] forum = new BankuaiActivity[1];
		AddNewTopicActivity topic = open(forum);
		topic.findViewById(R.id.topic_type).performClick();
		// Robolectric does not pass results between activities, so the popup is built from the
		// recorded intent. Its result intent is then handed back to the topic screen with
		// receiveResult.
		IntentForResult pick = shadowOf(topic).getNextStartedActivityForResult();
		TypeSelectPopupWindow types = Robolectric.buildActivity(TypeSelectPopupWindow.class, pick.intent).setup().get();
		ListView list = (ListView) types.findViewById(R.id.typeselectlistview);
		// Row 1 of the type list is tapped. The next assert expects its label, "求助", on the
		// topic_type view.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(topic).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(types).getResultIntent());
		assertEquals("求助", ((TextView) topic.findViewById(R.id.topic_type)).getText().toString());
		GridView grid = (GridView) topic.findViewById(R.id.img_list);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);	// the "+" cell
		// The tap on the "+" cell starts a picker for a result. That result is faked with a
		// "select_result" path list.
		pick = shadowOf(topic).getNextStartedActivityForResult();
		// A three-byte file is used, so the attachment later fetched from the server must return
		// exactly 3 bytes.
		File png = File.createTempFile("pic", ".png");
		Files.write(png.toPath(), new byte[] {1, 2, 3});
		ArrayList<String> paths = new ArrayList<>(List.of(png.getPath()));
		shadowOf(topic).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
		((EditText) topic.findViewById(R.id.topic_title)).setText("求助：卡关了");
		((EditText) topic.findViewById(R.id.topic_content)).setText("第三关过不去");
		topic.findViewById(R.id.btn_right).performClick();
		// Finishing is the sign that the post went through. The custom toast then carries "+20".
		waitFor(topic::isFinishing);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals("+20", toast.getText().toString());
		// onRefresh is called directly to reload page 1. The wait polls until row 0 has the new
		// title.
		forum[0].onRefresh();
		waitFor(() -> "求助：卡关了".equals(subject(forum[0])));
		JSONObject row = (JSONObject) BankuaiActivityTest.list(forum[0]).getAdapter().getItem(0);
		assertEquals("eve", row.getString("author"));
		assertEquals("0", row.getString("replies"));
		String image = row.getJSONArray("attachment").getString(0);
		// The row's first attachment URL is opened and read in full to compare the length.
		try (java.io.InputStream in = new java.net.URL(image).openStream()) {
			assertEquals(3, in.readAllBytes().length);
		}
		assertEquals(13, threads(rule));
	}

	/**
	 * Returns "" on any exception, so waitFor keeps polling while the adapter has no row 0 yet
	 * instead of failing.
	 */
	static String subject(BankuaiActivity forum) {
		try {
			return BankuaiActivityTest.subject(forum, 0);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void emptyFieldsShowTheirTipAndAStaleTokenIsRefused() throws Exception {
		AddNewTopicActivity topic = open(new BankuaiActivity[1]);
		View done = topic.findViewById(R.id.btn_right);
		// Each tap reports only the first empty field, title before content, without sending
		// anything.
		done.performClick();
		assertEquals("请输入标题", tip(topic));
		((EditText) topic.findViewById(R.id.topic_title)).setText("标题");
		done.performClick();
		assertEquals("请输入内容", tip(topic));
		((EditText) topic.findViewById(R.id.topic_content)).setText("内容");
		// With a stale token the post reaches the server and is refused. A failure dialog appears,
		// the thread count stays at 12, and the screen stays open.
		SystemSetting.token = "stale";
		done.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tipresult_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals("提交失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipresult_text)).getText().toString());
		assertEquals(12, threads(rule));
		assertFalse(topic.isFinishing());
	}
}
