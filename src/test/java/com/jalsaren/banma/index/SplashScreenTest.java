/*
 * Tests of the splash screen. When logged out it shows the ad image and then starts
 * BanmaLogoActivity. Back before the timer ends starts nothing. With a stored login it sends a
 * boot request with the stored token and opens BaseActivity. started advances the timer, checks
 * that the splash finished, and resolves the started intent to an activity class name.
 */
package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	static String started(SplashScreen splash) {
		// Five seconds of main-looper time let the splash timer fire.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		// The intent is resolved through the package manager, so it is matched whether it names a
		// class or only an action.
		return app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
	}

	@Test
	public void showsTheAdThenOpensTheEntryScreenWhenLoggedOut() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		final ImageView ad = (ImageView) splash.findViewById(R.id.splashad_img);
		// Wait until the ad image has loaded and the server has seen exactly one boot request.
		waitFor(() -> ad.getDrawable() != null && rule.server.boots().size() == 1);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The logo stays hidden while the ad is shown.
		assertEquals(View.GONE, splash.findViewById(R.id.splash_logo).getVisibility());
		assertEquals(BanmaLogoActivity.class.getName(), started(splash));
	}

	@Test
	public void backBeforeTheTimerOpensNothing() throws Exception {
		ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		// The splash is destroyed before the timer runs out; after five more seconds nothing has
		// been started.
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void opensTheMainScreenWithAStoredLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A stored login in the form the app keeps under "logininfo".
		app.getSharedPreferences(SystemSetting.SP_USERINFO, 0).edit()
				.putString("logininfo", "{\"resultCode\":0,\"uid\":\"7\",\"name\":\"ann\",\"token\":\"t7\",\"isadmin\":\"0\"}")
				.commit();
		// The application's onCreate reads the stored login, so the boot request below carries
		// token "t7".
		app.onCreate();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor(() -> rule.server.boots().size() == 1);
		assertEquals("t7", rule.server.boots().get(0).token());
		assertEquals(BaseActivity.class.getName(), started(splash));
	}
}
