/*
 * Tests of the login form against the stub server. They cover a successful login that is stored
 * and restored on the next start, the tips shown for empty fields and a wrong password, and a
 * login whose reply arrives after the screen was rebuilt. logIn opens the form as a caller with
 * the given "from" would, fills in both fields and submits.
 */
package com.jalsaren.banma.login;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.index.SplashScreen;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Opens the login form as the caller with this "from" does, fills it in and submits. */
	static LoginActivity logIn(String from, String name, String pw) {
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "login").putExtra("from", from);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_ph_editor)).setText(name);
		((EditText) login.findViewById(R.id.login_pw_editor)).setText(pw);
		login.findViewById(R.id.login_log_submit).performClick();
		return login;
	}

	@Test
	public void logsInKeepsTheLoginAndStaysLoggedInOnTheNextStart() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(SystemSetting.SP_USERINFO, 0);
		// A stored home section, to check that a login loads it into SystemSetting.indexpage.
		sp.edit().putString("indexpage1", "{\"fid\":\"21\"}").commit();
		LoginActivity login = logIn("banmaLogo", "ann", "123456");
		waitFor(() -> "login".equals(SystemSetting.loginStatus));
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals("com.jalsaren.banma.index.BaseActivity", main.getAction());
		// From the logo screen, the main screen is started in a new, cleared task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());	// the logo screen goes
		JSONObject info = new JSONObject(sp.getString("logininfo", "{}"));
		// The seed user ann has uid 1 and group 11.
		assertEquals("1", SystemSetting.userid);
		assertEquals("11", SystemSetting.groupid);
		assertEquals(info.getString("token"), SystemSetting.token);
		assertEquals("21", SystemSetting.indexpage.getString("fid"));
		// a new start of the app: the splash goes straight to the main screen, logged in
		SystemSetting.removeUserInfo();
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(info.getString("token"), SystemSetting.token);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// After the splash timer, the splash goes straight to the main screen.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("com.jalsaren.banma.index.BaseActivity", shadowOf(splash).getNextStartedActivity().getAction());
	}

	@Test
	public void showsTipsForEmptyFieldsAndAWrongPassword() throws Exception {
		// An empty name is reported on the spot.
		LoginActivity login = logIn("banmaLogo", "", "x");
		TextView tip = (TextView) login.findViewById(R.id.login_errortip);
		assertEquals("请填写用户名", tip.getText().toString());
		((EditText) login.findViewById(R.id.login_ph_editor)).setText("ann");
		((EditText) login.findViewById(R.id.login_pw_editor)).setText("");
		login.findViewById(R.id.login_log_submit).performClick();
		assertEquals("请输入密码", tip.getText().toString());
		// No loading dialog was shown, so nothing was posted for either empty field.
		assertNull(ShadowDialog.getLatestDialog());	// nothing was posted
		((EditText) login.findViewById(R.id.login_pw_editor)).setText("654321");
		login.findViewById(R.id.login_log_submit).performClick();
		// The wrong-password tip comes from the server's reply, so the test waits for it; the
		// screen stays open and loginStatus stays empty.
		waitFor(() -> "登录密码错误".equals(tip.getText().toString()));
		assertFalse(login.isFinishing());
		assertEquals("", SystemSetting.loginStatus);
	}

	@Test
	public void keepsALoginWhoseReplyComesAfterTheScreenWasRebuilt() throws Exception {
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "login").putExtra("from", "tabbar");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		// The submit and the rebuild both happen while the server's monitor is held. The login is
		// then expected to take effect on the rebuilt screen.
		synchronized (rule.server) {	// no reply until the screen is rebuilt, as on a rotation
			((EditText) c.get().findViewById(R.id.login_ph_editor)).setText("ann");
			((EditText) c.get().findViewById(R.id.login_pw_editor)).setText("123456");
			c.get().findViewById(R.id.login_log_submit).performClick();
			c.recreate();
		}
		waitFor(() -> "login".equals(SystemSetting.loginStatus));
		assertEquals("1", SystemSetting.userid);
	}
}
