package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.myspace.MyCreditRecordActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class MyspaceFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Opens the main screen and its 我 tab as a tap on the tab bar does. */
	static BaseActivity openMyspace() {
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class).setup().get();
		main.mTabWidget.tabitems.get(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static String text(BaseActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheProfileAndSignsInOnceADay() throws Exception {
		String token = logIn(rule, "1");
		rule.server.call("forum/replay", "token", token, "tid", "101", "message", "沙发");
		BaseActivity a = openMyspace();
		waitFor(() -> "ann".equals(text(a, R.id.myspace_user_name)));
		assertEquals("中级玩家", text(a, R.id.myspace_user_group));
		assertEquals("14", text(a, R.id.myspace_user_fatie));
		assertEquals("2", text(a, R.id.myspace_user_huifu));
		assertTrue(text(a, R.id.versiontext).startsWith("版本号："));
		assertEquals(rule.server.url() + "files/avatar.png", SystemSetting.userDetail_json.getString("avatar"));
		waitFor(() -> "【未签到】".equals(text(a, R.id.myspace_menu_signtext)));

		a.findViewById(R.id.myspace_menu_1).performClick();
		waitFor(() -> "【已签到】".equals(text(a, R.id.myspace_menu_signtext)));
		assertEquals("签到成功，获得X个斑马币。", ShadowToast.getTextOfLatestToast());
		JsonObject profile = rule.server.call("home/profile", "token", token);
		assertEquals("305", profile.getAsJsonArray("creditsList").get(2).getAsJsonObject().get("creditNumber").getAsString());
		assertEquals("每日签到", rule.server.call("home/creditRecord", "token", token)
				.getAsJsonArray("myCreditRecord").get(0).getAsJsonObject().get("operation").getAsString());
		assertEquals("0", rule.server.call("home/checkSign", "token", token).get("isSign").getAsString());

		// a second sign-in the same day is refused and gives nothing
		a.findViewById(R.id.myspace_menu_1).performClick();
		waitFor(() -> "【未签到】".equals(text(a, R.id.myspace_menu_signtext)));
		profile = rule.server.call("home/profile", "token", token);
		assertEquals("305", profile.getAsJsonArray("creditsList").get(2).getAsJsonObject().get("creditNumber").getAsString());
	}

	@Test
	public void scrollingFoldsTheHeader() throws Exception {
		logIn(rule, "1");
		BaseActivity a = openMyspace();
		waitFor(() -> "ann".equals(text(a, R.id.myspace_user_name)));
		View name = a.findViewById(R.id.myspace_user_name);
		View bg = a.findViewById(R.id.myspace_actionbar_bg);
		View content = a.findViewById(R.id.myspace_content);
		content.scrollTo(0, 100);	// the texts fade out, the bar's background fades in
		assertEquals(0, name.getAlpha(), 0);
		assertTrue(bg.getAlpha() > 0 && bg.getAlpha() < 1);
		content.scrollTo(0, 400);	// past the bar: held at the last offset below it
		assertEquals(100, content.getScrollY());
	}

	@Test
	public void aStaleTokenShowsNoProfile() throws Exception {
		logIn(rule, "1");
		SystemSetting.token = "stale";
		BaseActivity a = openMyspace();
		// the answer is kept without a check, as written, and shows nothing
		waitFor(() -> SystemSetting.userDetail_json != null);
		assertEquals(4, SystemSetting.userDetail_json.getInt("resultCode"));
		assertEquals("", text(a, R.id.myspace_user_name));
		assertEquals("【未签到】", text(a, R.id.myspace_menu_signtext));
		assertEquals("1", rule.server.call("home/checkSign", "token", "t1").get("isSign").getAsString());
	}
}
