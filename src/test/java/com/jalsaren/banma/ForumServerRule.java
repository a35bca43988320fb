package com.jalsaren.banma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.stubserver.ForumServer;

/** Starts the forum server replacement on a free port for a test, logged out, and stops it. */
public class ForumServerRule extends ExternalResource {
	public ForumServer server;

	@Override
	protected void before() throws Exception {
		server = ForumServer.start(0);
		SystemSetting.BANMA_URL = server.url();
		SystemSetting.removeUserInfo();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/**
	 * Logs the app in as LoginFragment stores a login, with the server's answer to path ("login" or
	 * "login/reg") for the name and password. Returns the token.
	 */
	public String logIn(String path, String name, String passwd) throws Exception {
		JSONObject login = new JSONObject(server.call(path, "uname", name, "passwd", passwd).toString());
		RuntimeEnvironment.getApplication().getSharedPreferences(SystemSetting.SP_USERINFO, 0).edit()
				.putString("logininfo", login.toString()).commit();
		SystemSetting.setUserInfo(login);
		return login.getString("token");
	}

	/** Runs the main looper until the condition holds, for at most 10 s of real time. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The rows of a list, less its footer. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The text of a list's load-more footer. */
	public static String footer(ListView list) {
		return ((TextView) list.getAdapter().getView(rows(list), null, list)).getText().toString();
	}
}
