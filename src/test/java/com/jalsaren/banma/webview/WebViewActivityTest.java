/*
 * Tests WebViewActivity and the popups it starts (reply, private message, share) against the
 * ForumServerRule server. page() turns key/value string pairs into extras, and web() takes the
 * first child of webviewll as the WebView. tap() calls the WebViewClient's
 * shouldOverrideUrlLoading directly and returns what the page started, consuming it. The tests
 * follow a thread from my thread list to a reply and its notices, check how each kind of link is
 * routed, send a private message, and add a favourite and share after a login.
 */
package com.jalsaren.banma.webview;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalsaren.android.widget.FeedbackPopupWindow;
import com.jalsaren.android.widget.PMPopupWindow;
import com.jalsaren.android.widget.SharePopupWindow;
import com.jalsaren.android.widget.list.MythreadListAdapter;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	static final String BBS = "http://bbs.portal-site.example/";

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static WebViewActivity page(String... extras) {
		Intent intent = new Intent();
		// Extras are read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return start(WebViewActivity.class, intent);
	}

	static WebView web(Activity page) {
		return (WebView) ((ViewGroup) page.findViewById(R.id.webviewll)).getChildAt(0);
	}

	/** Taps a link as the WebView would; what the page then started, or null. */
	static Intent tap(WebViewActivity page, String url) {
		// The override's return value is ignored. Because getNextStartedActivity consumes the
		// intent, each tap sees only what it started itself.
		shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void aPageFromMyThreadsRepliesAndReloadsItsComments() throws Exception {
		rule.logIn("login/reg", "eve", "pw");
		WebViewActivity from = page("contenttype", "outlink", "url", BBS);
		// The first page only serves as the context for the adapter. Clicking row 0 starts the
		// page for tid 112.
		MythreadListAdapter mine = new MythreadListAdapter(from);
		mine.setJsonArray(new JSONArray("[{tid:'112',dateline:'2016-05-12',title:'t',forumName:'f',replies:1,views:2}]"));
		mine.getView(0, null, new ListView(from)).findViewById(R.id.cellrootview).performClick();
		WebViewActivity page = start(WebViewActivity.class, shadowOf(from).getNextStartedActivity());
		// The thread loads over https with the current token appended.
		assertEquals("https://bbs.portal-site.example/forum.php?mod=banmaapp&tid=112&token=" + SystemSetting.token, shadowOf(web(page)).getLastLoadedUrl());
		page.findViewById(R.id.feedback_rl).performClick();
		IntentForResult reply = shadowOf(page).getNextStartedActivityForResult();
		// The reply popup is started for a result with fid "0".
		assertEquals("0", reply.intent.getStringExtra("fid"));
		FeedbackPopupWindow popup = start(FeedbackPopupWindow.class, reply.intent);
		popup.findViewById(R.id.feedback_btn).performClick();	// empty: nothing is sent
		((EditText) popup.findViewById(R.id.pop_feedback_content)).setText("好帖");
		popup.findViewById(R.id.feedback_btn).performClick();
		waitFor(popup::isFinishing);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// Thread 112 is first in fid 2's thread list. The reply has made its count 2 and put "好帖"
		// second in repliestop.
		JSONObject thread = new JSONObject(rule.server.call("getThreads", "fid", "2").toString()).getJSONArray("threadlist").getJSONObject(0);
		assertEquals("2", thread.getString("replies"));
		assertEquals("好帖", thread.getJSONArray("repliestop").getJSONObject(1).getString("message"));
		// Handing back result code 10000 makes the page reload its comments through JavaScript.
		shadowOf(page).receiveResult(reply.intent, 10000, null);
		assertEquals("javascript:load_comment(0)", shadowOf(web(page)).getLastLoadedUrl());
		// eve's token is kept because logIn replaces SystemSetting.token, which the next lines
		// then use as carol's.
		String eve = SystemSetting.token;
		rule.logIn("login/reg", "carol", "pw");	// to eve's comment: a notice for the thread's author ann, and for eve
		rule.server.call("forum/replay", "tid", "112", "rid", "1002", "token", SystemSetting.token, "message", "同意");
		String ann = rule.server.call("login", "uname", "ann", "passwd", "123456").get("token").getAsString();
		// ann's two notices are eve's earlier reply and carol's reply.
		assertEquals(2, rule.server.call("home/pmThread", "token", ann).getAsJsonArray("threadList").size());
		JsonArray toEve = rule.server.call("home/pmThread", "token", eve).getAsJsonArray("threadList");
		assertEquals(1, toEve.size());
		assertEquals("112", toEve.get(0).getAsJsonObject().get("tid").getAsString());
		SystemSetting.token = "stale";
		// The same reply intent is used with a stale token, so the server refuses and the toast
		// reports failure.
		popup = start(FeedbackPopupWindow.class, reply.intent);
		((EditText) popup.findViewById(R.id.pop_feedback_content)).setText("好帖");
		popup.findViewById(R.id.feedback_btn).performClick();
		waitFor(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void routesEachKindOfLink() throws Exception {
		WebViewActivity page = page("contenttype", "thread", "threadid", "2", "contentid", "112");
		// A viewthread link opens a new thread page with the tid as contentid and threadid "0".
		// Both the query form and the static thread-8-1-1 form give the tid.
		Intent to = tap(page, BBS + "forum.php?mod=viewthread&tid=7&extra=page%3D1");
		assertEquals("7", to.getStringExtra("contentid"));
		assertEquals("0", to.getStringExtra("threadid"));
		assertEquals("7", tap(page, BBS + "forum.php?mod=viewthread&tid=7").getStringExtra("contentid"));
		assertEquals("8", tap(page, BBS + "thread-8-1-1.html").getStringExtra("contentid"));
		// An article link gives contenttype "article" with the number as aid.
		to = tap(page, "http://www.portal-site.example/article-9-1.html");
		assertEquals("article", to.getStringExtra("contenttype"));
		assertEquals("9", to.getStringExtra("aid"));
		// A post/reply link opens FeedbackPopupWindow with the link's fid and tid.
		to = tap(page, BBS + "forum.php?mod=post&action=reply&fid=2&extra=&tid=112&repquote=1001");
		assertEquals(FeedbackPopupWindow.class.getName(), to.getComponent().getClassName());
		assertEquals("2", to.getStringExtra("fid"));
		assertEquals("112", to.getStringExtra("tid"));
		// A pm link takes uid from touid. Without touid, uid comes from the number after
		// "showmsg_".
		to = tap(page, BBS + "home.php?mod=spacecp&ac=pm&op=showmsg&handlekey=showmsg_1&touid=1");
		assertEquals(PMPopupWindow.class.getName(), to.getComponent().getClassName());
		assertEquals("1", to.getStringExtra("uid"));
		assertEquals("2", tap(page, BBS + "home.php?mod=spacecp&ac=pm&op=showmsg&handlekey=showmsg_2").getStringExtra("uid"));
		// Neither of these links starts anything.
		assertNull(tap(page, "http://www.portal-site.example/mall/5.html"));
		assertNull(tap(page, BBS + "forum-2-1.html"));
		// Other sites are passed on with the URL unchanged, escaped characters included.
		assertEquals("https://example.org/", tap(page, "https://example.org/").getStringExtra("url"));
		assertEquals("http://example.org/?q=a%26b", tap(page, "http://example.org/?q=a%26b").getStringExtra("url"));
		// A banmaapp reply link needs a login first. Once logged in, the third and fourth path
		// segments become rid and name.
		assertEquals("com.jalsaren.banma.login.LoginActivity", tap(page, "banmaapp://reply/x/1001/ann").getAction());
		rule.logIn("login/reg", "eve", "pw");
		to = tap(page, "banmaapp://reply/x/1001/ann");
		assertEquals("1001", to.getStringExtra("rid"));
		assertEquals("ann", to.getStringExtra("name"));
		WebViewActivity article = page("contenttype", "article", "aid", "9", "threadid", "2", "contentid", "112", "typeid", "0");
		// An article page loads the article URL built from aid.
		assertEquals("http://www.portal-site.example/article-9-1.html", shadowOf(web(article)).getLastLoadedUrl());
		WebViewActivity out = page("contenttype", "outlink", "url", "http://example.org/");
		// On an outlink page, further links load in the same WebView and start nothing. An .apk
		// link shows the download toast instead.
		assertNull(tap(out, "http://example.org/next"));
		assertEquals("http://example.org/next", shadowOf(web(out)).getLastLoadedUrl());
		tap(out, "http://example.org/game.apk");
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendsAMessageFromAUserLink() throws Exception {
		rule.logIn("login/reg", "eve", "pw");
		PMPopupWindow popup = start(PMPopupWindow.class, new Intent().putExtra("uid", "1"));
		popup.findViewById(R.id.pm_popup_btn).performClick();	// empty: nothing is sent
		((EditText) popup.findViewById(R.id.pm_popup_content)).setText("你好");
		popup.findViewById(R.id.pm_popup_btn).performClick();
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()) && popup.isFinishing());
		// The sender's first pmList entry records the recipient from the uid extra and the message
		// text.
		JsonObject pm = rule.server.call("home/pmList", "token", SystemSetting.token).getAsJsonArray("pmList").get(0).getAsJsonObject();
		assertEquals("1", pm.get("toUid").getAsString());
		assertEquals("你好", pm.getAsJsonArray("msg").get(0).getAsString());
	}

	@Test
	public void sharesAndAddsAFavouriteOnceAfterALogin() throws Exception {
		WebViewActivity page = page("contenttype", "thread", "threadid", "2", "contentid", "112");
		// The share button starts SharePopupWindow with type "tid".
		page.findViewById(R.id.ibtn_right_rl).performClick();
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals("tid", share.getStringExtra("type"));
		SharePopupWindow popup = start(SharePopupWindow.class, share);
		// pop8 is the favourite button. Without a user it starts a login instead.
		popup.findViewById(R.id.pop8).performClick();
		assertEquals("com.jalsaren.banma.login.LoginActivity", shadowOf(popup).getNextStartedActivity().getAction());
		rule.logIn("login/reg", "eve", "pw");
		// A fresh popup is built from the same intent twice. The first tap adds the favourite, the
		// second is told it exists, and the server keeps one.
		for (String toast : new String[] {"收藏成功", "您已收藏过了"}) {
			start(SharePopupWindow.class, share).findViewById(R.id.pop8).performClick();
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		}
		JsonArray favs = rule.server.call("home/favorite", "type", "tid", "token", SystemSetting.token).getAsJsonArray("favoriteList");
		assertEquals(1, favs.size());
		assertEquals("新手问答第12期", favs.get(0).getAsJsonObject().get("title").getAsString());	// the page gave no title
		// pop2 shares. The share result arrives later on the main thread, so the toast is waited
		// for.
		start(SharePopupWindow.class, share).findViewById(R.id.pop2).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("分享成功啦"));
	}
}
