/*
 * Tests of the 我 tab of the main screen: the profile loaded from the server, the header that fades
 * as the content scrolls, and the daily sign-in with the coins it credits. The last test checks
 * that replies which arrive after the screen was rebuilt still reach the new screen. openMyspace
 * opens the tab, and coins reads the user's coin total straight from the server.
 */
package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;

@RunWith(RobolectricTestRunner.class)
public class MyspaceFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Opens the main screen and its 我 tab as a tap on the tab bar does. */
	static BaseActivity openMyspace() {
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// Tab item 3 is the 我 tab; idling runs the fragment change that the click posted.
		main.mTabWidget.tabitems.get(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static String text(BaseActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String coins(String token) {
		// Entry 2 of creditsList holds the coins.
		return rule.server.call("home/profile", "token", token).getAsJsonArray("creditsList").get(2).getAsJsonObject()
				.get("creditNumber").getAsString();
	}

	@Test
	public void showsTheProfileFoldsItsHeaderAndSignsInOnceADay() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		// Posts one reply on thread 101, and it is counted in the 2 shown below.
		rule.server.call("forum/replay", "token", token, "tid", "101", "message", "沙发");
		BaseActivity a = openMyspace();
		waitFor(() -> "ann".equals(text(a, R.id.myspace_user_name)));
		assertEquals("中级玩家", text(a, R.id.myspace_user_group));
		assertEquals("14", text(a, R.id.myspace_user_fatie));
		assertEquals("2", text(a, R.id.myspace_user_huifu));
		assertTrue(text(a, R.id.versiontext).startsWith("版本号："));
		View content = a.findViewById(R.id.myspace_content);
		// At an offset of 100 the name is fully faded out, while the bar's background has only
		// partly faded in.
		content.scrollTo(0, 100);	// the texts fade out, the bar's background fades in
		assertEquals(0, a.findViewById(R.id.myspace_user_name).getAlpha(), 0);
		float bg = a.findViewById(R.id.myspace_actionbar_bg).getAlpha();
		assertTrue(bg > 0 && bg < 1);
		// Asking for 400 leaves the offset at 100.
		content.scrollTo(0, 400);	// past the bar: held at the last offset below it
		assertEquals(100, content.getScrollY());

		a.findViewById(R.id.myspace_menu_1).performClick();
		// The toast reports the sign-in, the coins go to 307, and the newest credit record is
		// "每日签到".
		waitFor(() -> "【已签到】".equals(text(a, R.id.myspace_menu_signtext)));
		assertEquals("签到成功，获得X个斑马币。", ShadowToast.getTextOfLatestToast());
		assertEquals("307", coins(token));
		assertEquals("每日签到", rule.server.call("home/creditRecord", "token", token)
				.getAsJsonArray("myCreditRecord").get(0).getAsJsonObject().get("operation").getAsString());

		// a second sign-in the same day is refused and gives nothing
		a.findViewById(R.id.myspace_menu_1).performClick();
		// After the refused second sign-in the coins stay at 307, and a freshly opened tab still
		// shows 【已签到】 from the server.
		waitFor(() -> "【未签到】".equals(text(a, R.id.myspace_menu_signtext)));
		assertEquals("307", coins(token));
		BaseActivity again = openMyspace();
		waitFor(() -> "【已签到】".equals(text(again, R.id.myspace_menu_signtext)));
	}

	@Test
	public void repliesThatComeAfterTheScreenWasRebuiltAreKept() throws Exception {
		rule.logIn("login", "ann", "123456");
		ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
		// The tab is opened, sign-in is tapped and the screen is rebuilt, all while the server's
		// monitor is held. The waits after the block then see both replies land on the rebuilt
		// screen from c.get().
		synchronized (rule.server) {	// no reply until the screen is rebuilt, as on a rotation
			c.get().mTabWidget.tabitems.get(3).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			c.get().findViewById(R.id.myspace_menu_1).performClick();
			c.recreate();
		}
		waitFor(() -> "签到成功，获得X个斑马币。".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "ann".equals(text(c.get(), R.id.myspace_user_name)));
	}
}
