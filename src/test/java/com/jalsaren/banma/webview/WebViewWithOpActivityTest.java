/*
 * Tests the mission screen WebViewWithOpActivity together with the server's task state. open()
 * starts it with contenttype "new" and a task id and waits until the operation area is shown.
 * button() reads the operation label. tap() presses the button and returns the text of the new tip
 * dialog. names() lists a task type's names, each followed by ";". Each test reopens the screen to
 * see the state the server reports for taking a mission, progress, reward, refusals, abandoning, a
 * stale token and the https task URL.
 */
package com.jalsaren.banma.webview;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.webview.WebViewWithOpActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewWithOpActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** The mission page as a row of the mission list opens it, once task/detail has answered. */
	static WebViewWithOpActivity open(String taskid) throws Exception {
		Intent intent = new Intent();
		intent.putExtra("contenttype", "new");
		intent.putExtra("contentid", taskid);
		WebViewWithOpActivity page = Robolectric.buildActivity(WebViewWithOpActivity.class, intent).setup().get();
		waitFor(() -> page.findViewById(R.id.operationcontent).getVisibility() == View.VISIBLE);
		return page;
	}

	static String button(WebViewWithOpActivity page) {
		return ((Button) page.findViewById(R.id.mission_operation_btn)).getText().toString();
	}

	/** Taps the page's button and waits for the tip dialog; its text. */
	static String tap(WebViewWithOpActivity page) throws Exception {
		// The previous dialog is remembered, so an earlier tap's dialog that is still showing
		// cannot end the wait.
		Dialog before = ShadowDialog.getLatestDialog();
		page.findViewById(R.id.mission_operation_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip_lable2)).getText().toString();
	}

	String names(String type, String token) {
		StringBuilder b = new StringBuilder();
		// One task gives "name;", and none gives "".
		rule.server.call("task/list", "taskType", type, "token", token).getAsJsonArray("tasklist")
				.forEach(t -> b.append(t.getAsJsonObject().get("name").getAsString()).append(";"));
		return b.toString();
	}

	@Test
	public void takesAMissionCountsThePostsSinceAndPaysTheBonus() throws Exception {
		String token = rule.logIn("login/reg", "cat", "pw");
		// This thread is posted before the mission is taken, so it does not count: progress is
		// still 0% after taking it.
		rule.server.call("forum/newThread", "fid", "2", "title", "旧帖", "content", "接任务前发的", "token", token);
		WebViewWithOpActivity page = open("1");
		assertEquals("35", ((TextView) page.findViewById(R.id.misson_operation_num)).getText().toString());
		assertEquals("接任务", button(page));
		assertEquals("您已接受该任务", tap(page));
		assertEquals("发表一篇新帖;", names("doing", token));

		// Each open builds a fresh screen, so the label follows the server: "接任务", then "放弃任务",
		// then "领取奖励" once the new thread makes progress 100%.
		page = open("1");
		assertEquals("放弃任务", button(page));
		assertEquals("当前任务进度0%", ((TextView) page.findViewById(R.id.progresslable)).getText().toString());
		rule.server.call("forum/newThread", "fid", "2", "title", "新帖", "content", "接任务后发的", "token", token);

		page = open("1");
		assertEquals("领取奖励", button(page));
		assertEquals("当前任务进度100%", ((TextView) page.findViewById(R.id.progresslable)).getText().toString());
		assertEquals("您已领取奖励", tap(page));
		assertEquals("发表一篇新帖;", names("done", token));
		// Drawing the reward leaves a system notice as the first entry of the list.
		JsonObject notice = rule.server.call("home/pmSystem", "token", token).getAsJsonArray("systemList").get(0).getAsJsonObject();
		assertEquals("您完成了任务“发表一篇新帖”，获得20斑马币", notice.get("msg").getAsString());
	}

	@Test
	public void refusesATakenMissionAnUnearnedRewardAndAbandonsToFailed() throws Exception {
		String token = rule.logIn("login/reg", "cat", "pw");
		// Both screens are opened before either tap, so both offer to take the mission and the
		// second tap gets the already-taken answer.
		WebViewWithOpActivity first = open("2");
		WebViewWithOpActivity second = open("2");
		assertEquals("您已接受该任务", tap(first));
		assertEquals("您已接过该任务", tap(second));
		// Drawing a reward directly on the server before the mission is done is refused.
		assertEquals("任务尚未完成，不能领取奖励",
				rule.server.call("task/draw", "taskid", "2", "token", token).get("msg").getAsString());
		WebViewWithOpActivity page = open("2");
		assertEquals("放弃任务", button(page));
		// Abandoning moves the task to "failed" and leaves "doing" empty.
		assertEquals("您已放弃该任务", tap(page));
		assertEquals("回复三次帖子;", names("failed", token));
		assertEquals("", names("doing", token));
	}

	@Test
	public void aStaleTokenOffersNoOperation() throws Exception {
		SystemSetting.token = "stale";
		Intent intent = new Intent();
		intent.putExtra("contentid", "1");
		WebViewWithOpActivity page = Robolectric.buildActivity(WebViewWithOpActivity.class, intent).setup().get();
		// With a stale token the detail request logs the server's login message under "banma". The
		// operation area then stays GONE.
		waitFor(() -> ShadowLog.getLogsForTag("banma").stream().anyMatch(l -> l.msg.contains("请先登录")));
		assertEquals(View.GONE, page.findViewById(R.id.operationcontent).getVisibility());
		assertEquals("请先登录", rule.server.call("task/apply", "taskid", "1", "token", "stale").get("msg").getAsString());
	}

	@Test
	public void loadsTheTaskPageOverHttpsAndFollowsItsLinks() throws Exception {
		// userid supplies the uid parameter, and AppUtils.getTokenID() supplies mac.
		SystemSetting.userid = "1";
		Intent intent = new Intent().putExtra("contentid", "2");
		WebView web = (WebView) Robolectric.buildActivity(WebViewWithOpActivity.class, intent).setup().get().findViewById(R.id.authnet_webview);
		assertEquals("https://api.tasks.example/taskdetail?uid=1&taskid=2&mac=" + AppUtils.getTokenID() + "&dev=android", shadowOf(web).getLastLoadedUrl());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.tasks.example/rules"));	// the page's own link loads in it
	}
}
