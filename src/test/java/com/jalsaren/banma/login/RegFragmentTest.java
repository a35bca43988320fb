/*
 * Tests of the registration form. They cover a successful registration that stores the login and
 * goes back to the caller named by "from", the checks made on the fields before anything is
 * posted, the server's tip for a name that is taken, and a reply that arrives after a rebuild.
 * register opens the form, and submit fills in and submits an open form; LoginActivityTest also
 * uses submit after a QQ sign-in.
 */
package com.jalsaren.banma.login;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class RegFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** Opens the registration screen as the caller with this "from" does, fills it in and submits. */
	static LoginActivity register(String from, String name, String pw, String confirm) {
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity");
		intent.putExtra("type", "reg");
		intent.putExtra("from", from);
		// The extra "type" set to "reg" opens the form on registration.
		return submit(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), name, pw, confirm);
	}

	static LoginActivity submit(LoginActivity login, String name, String pw, String confirm) {
		((EditText) login.findViewById(R.id.login_ph_editor)).setText(name);
		((EditText) login.findViewById(R.id.login_pw_editor)).setText(pw);
		((EditText) login.findViewById(R.id.login_pw_confirmeditor)).setText(confirm);
		login.findViewById(R.id.reg_submit).performClick();
		return login;
	}

	static String tip(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.login_errortip)).getText().toString();
	}

	@Test
	public void registersStoresTheLoginAndOpensTheMainScreen() throws Exception {
		LoginActivity login = register("banmaLogo", "joe", "secret", "secret");
		// From the logo screen, the finished form starts the main screen by action.
		waitFor(login::isFinishing);
		assertEquals("com.jalsaren.banma.index.BaseActivity", shadowOf(login).getNextStartedActivity().getAction());
		JSONObject info = new JSONObject(login.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("logininfo", "{}"));
		assertEquals("joe", info.getString("name"));
		assertEquals("login", SystemSetting.loginStatus);
		assertEquals(info.getString("uid"), SystemSetting.userid);
		assertEquals(info.getString("token"), SystemSetting.token);
		// A new user gets group 10.
		assertEquals("10", SystemSetting.groupid);
	}

	@Test
	public void returnsToTheCallerByFrom() throws Exception {
		LoginActivity tabbar = register("tabbar", "cat", "pw", "pw");
		waitFor(tabbar::isFinishing);
		// When "from" is "tabbar", the form finishes with the result LOGINSUCC.
		assertEquals(SystemSetting.LOGINSUCC, shadowOf(tabbar).getResultCode());
		// With an empty "from", the form finishes without starting anything.
		LoginActivity other = register("", "dan", "pw", "pw");
		waitFor(other::isFinishing);
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void checksTheFieldsBeforePosting() throws Exception {
		// Each row gives name, password, confirmation and the expected tip, in the order the
		// checks run.
		String[][] cases = {
				{"", "pw", "pw", "请填写用户名"},
				{"eve", "", "pw", "请输入密码"},
				{"eve", "pw", "", "请输入确认密码"},
				{"eve", "pw", "wp", "两次输入密码不一致，请重新输入"}};
		// Every case is submitted on the same screen, so a tip left over from one case must be
		// replaced by the next.
		LoginActivity login = register("banmaLogo", "", "", "");
		for (String[] c : cases) {
			submit(login, c[0], c[1], c[2]);
			assertEquals(c[3], tip(login));
			assertEquals(View.VISIBLE, login.findViewById(R.id.login_errorcontent).getVisibility());
			// nothing was posted: the loading dialog never showed
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void showsTheServersReasonForATakenName() throws Exception {
		// "ann" is already in the seed, so the server refuses it; the form stays open and nobody
		// is logged in.
		LoginActivity login = register("banmaLogo", "ann", "pw", "pw");
		waitFor(() -> "用户名已被注册".equals(tip(login)));
		assertFalse(login.isFinishing());
		assertEquals("", SystemSetting.loginStatus);
	}

	@Test
	public void keepsARegistrationWhoseReplyComesAfterTheScreenWasRebuilt() throws Exception {
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "reg").putExtra("from", "tabbar");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		// Only the submit happens before the rebuild; the stored login must name "fay" afterwards.
		synchronized (rule.server) {	// no reply until the screen is rebuilt, as on a rotation
			submit(c.get(), "fay", "pw", "pw");
			c.recreate();
		}
		waitFor(() -> "login".equals(SystemSetting.loginStatus));
		assertEquals("fay", new JSONObject(c.get().getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("logininfo", "{}")).getString("name"));
	}
}
