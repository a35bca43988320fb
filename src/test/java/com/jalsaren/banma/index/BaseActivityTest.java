package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;

import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@Before
	public void logIn() throws Exception {
		SystemSetting.loginStatus = "login";
	}

	@Test
	public void logoutIsSentThoughTheLoginScreenPausesTheMainScreen() throws Exception {
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class,
				new Intent().putExtra("adurl", "")).setup();
		BaseActivity main = controller.get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(3);
		shadowOf(main.getMainLooper()).idle();
		main.findViewById(R.id.myspace_logout_content).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals("tabbar", login.getStringExtra("from"));
		controller.pause();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
