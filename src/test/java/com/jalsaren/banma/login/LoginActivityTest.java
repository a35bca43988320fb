/*
 * Tests of QQ sign-in on the login form. The system property "qq.openid" supplies the QQ identity;
 * when it is absent the sign-in is cancelled. forgetQq clears the property after each test, so no
 * identity leaks into the next one. An unknown identity is taken through the registration form;
 * once bound, it signs straight in.
 */
package com.jalsaren.banma.login;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

/** QQ sign-in from the login form. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@After
	public void forgetQq() {
		System.clearProperty("qq.openid");
	}

	static LoginActivity qqLogin(String from) {
		// The form is opened by action, with "type" login and the caller's "from".
		Intent intent = new Intent("com.jalsaren.banma.login.LoginActivity").putExtra("type", "login").putExtra("from", from);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		login.findViewById(R.id.go_qqssologin).performClick();
		return login;
	}

	@Test
	public void anUnknownQqRegistersBoundThenSignsStraightIn() throws Exception {
		System.setProperty("qq.openid", "qq-openid-77");
		LoginActivity first = qqLogin("banmaLogo");
		// An unknown openid brings up the registration form, which is filled in with
		// RegFragmentTest.submit.
		waitFor(() -> first.findViewById(R.id.reg_submit) != null);
		RegFragmentTest.submit(first, "qqfan", "pw", "pw");
		waitFor(first::isFinishing);
		// The server now accepts the new name and password.
		assertEquals(0, rule.server.call("login", "uname", "qqfan", "passwd", "pw").get("resultCode").getAsInt());
		// Only the local login is removed, so the same openid must sign in again.
		SystemSetting.removeUserInfo();
		LoginActivity again = qqLogin("tabbar");
		waitFor(again::isFinishing);
		// When "from" is "tabbar", the screen finishes with the result LOGINSUCC and stores the
		// bound user's login.
		assertEquals(SystemSetting.LOGINSUCC, shadowOf(again).getResultCode());
		JSONObject info = new JSONObject(again.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("logininfo", "{}"));
		assertEquals("qqfan", info.getString("name"));
		assertEquals("login", SystemSetting.loginStatus);
	}

	@Test
	public void withoutAQqIdentityTheSignInIsCancelledAndNothingSent() throws Exception {
		LoginActivity login = qqLogin("banmaLogo");
		// Idling delivers the toast. With no dialog shown and no form built, nothing was sent.
		ShadowLooper.idleMainLooper();
		assertEquals("QQ登录已取消", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(login.findViewById(R.id.reg_submit));
	}
}
