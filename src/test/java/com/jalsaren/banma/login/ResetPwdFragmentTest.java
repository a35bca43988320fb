/*
 * Drives the LoginActivity password reset form under Robolectric against the stub forum server
 * that ForumServerRule provides. Each test opens the activity with an intent whose "type" extra
 * selects the form. It then logs ann in the way the login form stores its answer, fills the three
 * password fields and clicks submit. Finally it checks the toast, the error tip, the stored token
 * and what the server accepts afterwards.
 */
package com.jalsaren.banma.login;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class ResetPwdFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Logs ann in as the login form does; returns the login answer. */
	JSONObject logInAnn(LoginActivity any) throws Exception {
		// Re-parses the server's answer from its string form into an org.json JSONObject, the type
		// that the stored "logininfo" string and SystemSetting.setUserInfo work with.
		JSONObject ann = new JSONObject(rule.server.call("login", "uname", "ann", "passwd", "123456").toString());
		// commit() writes synchronously, so the activity can read this login info at once;
		// together with setUserInfo it leaves the app in the state a real login leaves.
		any.getSharedPreferences(SystemSetting.SP_USERINFO, 0).edit().putString("logininfo", ann.toString()).commit();
		SystemSetting.setUserInfo(ann);
		return ann;
	}

	/**
	 * Any argument may be empty, which is how the form's validation cases are driven; the fields
	 * are filled before the click so the handler reads all three.
	 */
	static void submit(LoginActivity page, String old, String pw, String confirm) {
		((EditText) page.findViewById(R.id.login_old_pw)).setText(old);
		((EditText) page.findViewById(R.id.login_pw_editor)).setText(pw);
		((EditText) page.findViewById(R.id.login_pw_confirmeditor)).setText(confirm);
		page.findViewById(R.id.pwreset_submit).performClick();
	}

	/**
	 * Asks the server directly, bypassing the app; after a successful change the old password
	 * gives 1 and the new one gives 0.
	 */
	int login(String pw) {
		return rule.server.call("login", "uname", "ann", "passwd", pw).get("resultCode").getAsInt();
	}

	@Test
	public void changesThePasswordAndKeepsTheNewToken() throws Exception {
		// as the profile editor's myspace_editor_changepwd opens it
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "resetpwd").putExtra("from", "myspace");
		// setup() runs create, start and resume, so the reset form is on screen before ann's login
		// is stored behind it.
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		String oldToken = logInAnn(page).getString("token");
		submit(page, "123456", "abcdef", "abcdef");
		// The activity finishes itself on success; waitFor polls because the reply arrives
		// asynchronously.
		waitFor(page::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		JSONObject info = new JSONObject(page.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("logininfo", "{}"));
		// A password change issues a new token, and both the stored login info and
		// SystemSetting.token must carry that same new value.
		assertNotEquals(oldToken, info.getString("token"));
		assertEquals(info.getString("token"), SystemSetting.token);
		assertEquals("ann", info.getString("name"));
		// Logging out with the old token fails, which shows that the server no longer accepts it.
		assertEquals(4, rule.server.call("login/loginout", "token", oldToken).get("resultCode").getAsInt());	// refused
		assertEquals(1, login("123456"));
		assertEquals(0, login("abcdef"));
	}

	@Test
	public void checksTheFormThenRefusesAWrongOldPassword() throws Exception {
		// the login form's 忘记密码 link
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "login").putExtra("from", "banmaLogo");
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The link switches the same activity to the reset form; idling the main looper lets that
		// switch run before the error tip view is looked up.
		page.findViewById(R.id.login_fp_title).performClick();
		ShadowLooper.idleMainLooper();
		TextView tip = (TextView) page.findViewById(R.id.login_errortip);
		// Each row holds the old, new and confirm inputs and the tip expected; the rows blank each
		// field in turn and then give a mismatch.
		String[][] cases = {
				{"", "a", "a", "请输入旧密码"},
				{"x", "", "a", "请输入密码"},
				{"x", "a", "", "请输入确认密码"},
				{"x", "a", "b", "两次输入密码不一致，请重新输入"}};
		for (String[] c : cases) {
			submit(page, c[0], c[1], c[2]);
			assertEquals(c[3], tip.getText().toString());
		}
		assertNull(ShadowDialog.getLatestDialog());	// nothing was posted
		// Ann is logged in only after the form checks, so the wrong old password 654321 reaches
		// the server, which must refuse it, leaving the page open and 123456 still valid.
		logInAnn(page);
		submit(page, "654321", "abcdef", "abcdef");
		waitFor(() -> "出错啦，请重试".equals(tip.getText().toString()));
		assertFalse(page.isFinishing());
		assertEquals(0, login("123456"));
	}

	@Test
	public void keepsTheNewTokenWhenTheReplyComesAfterTheScreenWasRebuilt() throws Exception {
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "resetpwd").putExtra("from", "myspace");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		String oldToken = logInAnn(c.get()).getString("token");
		// The reply can then only reach the activity that exists after recreate(), and the test
		// checks that the new token still ends up in SystemSetting.
		synchronized (rule.server) {	// no reply until the screen is rebuilt, as on a rotation
			submit(c.get(), "123456", "abcdef", "abcdef");
			c.recreate();
		}
		waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals(oldToken, SystemSetting.token);
		// home/checkSign accepts the new token with code 0.
		assertEquals(0, rule.server.call("home/checkSign", "token", SystemSetting.token).get("resultCode").getAsInt());
	}
}
