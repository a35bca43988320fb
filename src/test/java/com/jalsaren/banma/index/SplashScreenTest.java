package com.jalsaren.banma.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.stubserver.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	ForumServer server;

	@Before
	public void startServer() throws Exception {
		server = ForumServer.start(0);
		SystemSetting.BANMA_URL = server.url();
		SystemSetting.removeUserInfo();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most 10 s of real time. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String started(SplashScreen splash) {
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
	}

	@Test
	public void showsTheAdThenOpensTheEntryScreenWhenLoggedOut() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		final ImageView ad = (ImageView) splash.findViewById(R.id.splashad_img);
		waitFor(() -> ad.getDrawable() != null && server.boots().size() == 1);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.splash_logo).getVisibility());
		assertEquals(BanmaLogoActivity.class.getName(), started(splash));
	}

	@Test
	public void opensTheMainScreenWithAStoredLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(SystemSetting.SP_USERINFO, 0).edit()
				.putString("logininfo", "{\"resultCode\":0,\"uid\":\"7\",\"name\":\"ann\",\"token\":\"t7\",\"isadmin\":\"0\"}")
				.commit();
		app.onCreate();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor(() -> server.boots().size() == 1);
		assertEquals("t7", server.boots().get(0).token());
		assertEquals("com.jalsaren.banma.index.BaseActivity", started(splash));
		assertNotNull(SystemSetting.token);
	}
}
