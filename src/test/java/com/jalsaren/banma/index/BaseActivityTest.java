/*
 * Tests the main screen: tab switching, the 我的 tab asking a guest to log in and then showing the
 * user's page, the back key needing two presses to leave, logging out, opening straight on the 我的
 * tab, and the offer to update when the server has a newer version. start waits until the loading
 * dialog is gone or the update dialog is shown. The login screen is run as a separate activity,
 * and its result is handed back to the paused main screen by hand.
 */
package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.login.LoginActivity;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Starts the main screen and waits for its version check. */
	static ActivityController<BaseActivity> start() throws Exception {
		// setup runs the lifecycle through to resume, which starts the version check.
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class,
				new Intent().putExtra("adurl", "")).setup();
		// The wait ends either when no dialog is showing or when the update dialog, which has an
		// OK button, is shown.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
				|| ShadowDialog.getLatestDialog().findViewById(R.id.tipdialog_ok) != null);
		return controller;
	}

	static void tab(BaseActivity main, int i) {
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(i);
		// Idles the main looper so the fragment change of the tab switch is done before checking.
		ShadowLooper.idleMainLooper();
	}

	static boolean shows(BaseActivity main, String tag) {
		// Both checks are needed: a fragment can exist in the manager and still be hidden.
		return main.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& main.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
	}

	@Test
	public void tabsSwitchTheMeTabShowsAfterItsLoginAndBackTwiceLeaves() throws Exception {
		ActivityController<BaseActivity> controller = start();
		BaseActivity main = controller.get();
		// Tab 0 shows the forum list; tab 1 shows the 排行榜 fragment.
		assertTrue(shows(main, "BankuaiFragment"));
		tab(main, 1);
		assertTrue(shows(main, "AssessmentlistFragment"));
		tab(main, 2);
		assertFalse(shows(main, "BankuaiFragment"));
		// Tab 3 as a guest starts the login screen with from=tabbar, while the visible fragment
		// stays the gift list.
		tab(main, 3);
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals("tabbar", request.getStringExtra("from"));
		assertTrue(shows(main, "GiftlistFragment"));
		// Pauses the main screen as if the login screen covered it, so the result arrives as on a
		// device.
		controller.pause();
		// The login screen gets a copy of the request intent, so it sees the same from extra.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(request)).setup().get();
		((EditText) login.findViewById(R.id.login_ph_editor)).setText("ann");
		((EditText) login.findViewById(R.id.login_pw_editor)).setText("123456");
		login.findViewById(R.id.login_log_submit).performClick();
		waitFor(login::isFinishing);
		// Feeds the login screen's result back to the main screen, against the request that
		// started it.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		controller.resume();
		ShadowLooper.idleMainLooper();
		// After the login the main screen shows the user's page in place of the gift list.
		assertTrue(shows(main, "MyspaceFragment"));
		assertFalse(shows(main, "GiftlistFragment"));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the toast; the second, right after it, finishes the
		// activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次就拜拜啦～", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());	// MyActivityStack.exit()
	}

	@Test
	public void logoutDropsTheTokenOpensTheLoginAndTheNextStartIsLoggedOut() throws Exception {
		// The server's answer to ann's login is stored as the saved login, and app.onCreate is run
		// again so the app starts with it.
		JSONObject ann = new JSONObject(rule.server.call("login", "uname", "ann", "passwd", "123456").toString());
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(SystemSetting.SP_USERINFO, 0).edit().putString("logininfo", ann.toString()).commit();
		app.onCreate();
		ActivityController<BaseActivity> controller = start();
		BaseActivity main = controller.get();
		tab(main, 3);
		// The stored login is enough for tab 3 to show the user's page without the login screen.
		assertTrue(shows(main, "MyspaceFragment"));
		main.findViewById(R.id.myspace_logout_content).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals("tabbar", login.getStringExtra("from"));
		// Logging out stores an empty logininfo at once, before the server has answered.
		assertEquals("", app.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("logininfo", null));
		controller.pause();	// the login screen opens over it; the logout still reaches the server
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());	// one login screen only
		// A second logout with the old token gets resultCode 4 from the server.
		assertEquals(4, rule.server.call("login/loginout", "token", ann.getString("token")).get("resultCode").getAsInt());
		// Re-running app startup with the empty logininfo makes the next start a logged-out one.
		app.onCreate();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Advances the looper 5 seconds, so the splash screen's delayed start has run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("com.jalsaren.banma.index.BanmaLogoActivity", shadowOf(splash).getNextStartedActivity().getAction());
	}

	@Test
	public void theMyspaceExtraOpensTheMeTabOfALoggedInUser() throws Exception {
		// The extra myspace opens tab 3 directly; this needs a logged-in user, set up here.
		rule.logIn("login", "ann", "123456");
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("myspace", "myspace")).setup().get();
		assertTrue(shows(main, "MyspaceFragment"));
		assertFalse(shows(main, "BankuaiFragment"));
	}

	@Test
	public void aNewerServerVersionOffersTheUpdate() throws Exception {
		// the server's version (data.json) is the app's own: no dialog
		start();
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tipdialog_ok));
		Application app = RuntimeEnvironment.getApplication();
		// Lowering the app's version below the server's makes the version check offer an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		start();
		android.app.Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		// OK closes the dialog and starts the download, shown by the 开始下载 toast.
		update.findViewById(R.id.tipdialog_ok).performClick();
		assertFalse(update.isShowing());
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
	}
}
