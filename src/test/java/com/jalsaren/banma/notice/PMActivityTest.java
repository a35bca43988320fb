/*
 * Tests PMActivity, the chat view of one conversation, against the stub server. converse()
 * registers cat and dog and sends dog's messages, and open() starts the activity on the resulting
 * plid with dog as the other party. Rows are counted without the list's header and footer views,
 * and older pages are added above the ones already shown as the top is reached. Sending is checked
 * with an empty field, a refused token and a success, using getNewPmHandler and getpmRunnable to
 * see whether a reload was scheduled.
 */
package com.jalsaren.banma.notice;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class PMActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** A new user "dog" sends n messages to a new user "cat", as whom the app is logged in; the conversation's plid. */
	String converse(int n) throws Exception {
		// cat registers first and becomes the app's session, so dog, registered next, is the other
		// party.
		String cat = rule.logIn("login/reg", "cat", "pw");
		String dog = rule.server.call("login/reg", "uname", "dog", "passwd", "pw").get("token").getAsString();
		for (int i = 1; i <= n; i++) {
			rule.server.call("home/sendPm", "toUid", "3", "token", dog, "message", "m" + i);
		}
		// cat is new, so the first entry of cat's conversation list is the one with dog.
		return rule.server.call("home/pmList", "token", cat).getAsJsonArray("pmList").get(0).getAsJsonObject().get("plid").getAsString();
	}

	static PMActivity open(String plid) {
		Intent intent = new Intent();
		intent.putExtra("plid", plid);
		intent.putExtra("toUid", "4");	// dog
		return Robolectric.buildActivity(PMActivity.class, intent).setup().get();
	}

	static ListView list(PMActivity pm) {
		return (ListView) pm.findViewById(R.id.commonlist);
	}

	static int rows(PMActivity pm) {
		// The wrapped adapter counts header and footer views too; for example, 12 messages with
		// one header and one footer give a count of 14 and a rows value of 12.
		return list(pm).getAdapter().getCount() - list(pm).getFooterViewsCount() - list(pm).getHeaderViewsCount();
	}

	static String msg(PMActivity pm, int row) throws Exception {
		// Adapter positions include the headers, so the row index is shifted past them before the
		// item's first msg entry is read.
		return ((JSONObject) list(pm).getAdapter().getItem(row + list(pm).getHeaderViewsCount())).getJSONArray("msg").getString(0);
	}

	int sent(String plid) {
		// Reads the conversation's length straight from the server with whatever token the app
		// holds at that moment.
		return rule.server.call("home/pmPrivate", "plid", plid, "token", SystemSetting.token).getAsJsonArray("privateList").size();
	}

	@Test
	public void sendsAMessageAndShowsItOnTheRightAfterTheReload() throws Exception {
		String plid = converse(1);
		PMActivity pm = open(plid);
		waitFor(() -> rows(pm) == 1);
		EditText content = (EditText) pm.findViewById(R.id.pm_content);
		pm.findViewById(R.id.pm_btn).performClick();	// empty: nothing is sent, so no reload follows
		// The sleep and idle give any answer time to arrive and its main-thread work time to run
		// before the check that no reload is scheduled.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pm.getNewPmHandler.hasCallbacks(pm.getpmRunnable));
		content.setText("收到");
		// Logs the app's token out so that the next send is refused.
		rule.server.call("login/loginout", "token", SystemSetting.token);
		pm.findViewById(R.id.pm_btn).performClick();	// refused: the text stays for another try
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("收到", content.getText().toString());
		assertFalse(pm.getNewPmHandler.hasCallbacks(pm.getpmRunnable));
		rule.logIn("login", "cat", "pw");
		pm.findViewById(R.id.pm_btn).performClick();
		// The cleared field shows the send was accepted; dog's m1 plus 收到 make 2 messages on the
		// server.
		waitFor(() -> content.getText().length() == 0);
		assertEquals(2, sent(plid));
		// Moves the main looper clock forward 2 seconds so that the delayed reload posted on
		// getNewPmHandler runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> rows(pm) == 2);
		View row = list(pm).getAdapter().getView(1 + list(pm).getHeaderViewsCount(), null, list(pm));
		// The user's own message is shown in the right-hand bubble.
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell_chat_right).getVisibility());
		assertEquals("收到", ((TextView) row.findViewById(R.id.cell_chat_right_msg)).getText().toString());
	}

	@Test
	public void pagesBackwardsFromTheNewestUntilAnEmptyPage() throws Exception {
		String plid = converse(12);
		PMActivity pm = open(plid);
		// page 1 (m3..m12) shows its first row, so page 2 (m1, m2) goes above it
		waitFor(() -> rows(pm) == 12);
		// m1 in row 0 shows that page 2 went above page 1; 10 rows plus 2 rows make 12.
		assertEquals("m1", msg(pm, 0));
		assertEquals("m3", msg(pm, 2));
		assertEquals("m12", msg(pm, 11));
		list(pm).setSelection(0);
		// Selecting row 0 asks for page 3, and hasMore turns false when that page comes back
		// empty.
		waitFor(() -> !pm.hasMore);	// page 3 is empty
		assertEquals(12, rows(pm));
	}

	@Test
	public void anOlderPageRefusedForAStaleTokenIsAskedForAgain() throws Exception {
		String plid = converse(22);
		PMActivity pm = open(plid);
		// With 22 messages, page 1 holds m13 to m22, page 2 holds m3 to m12, and page 3 holds m1
		// and m2.
		waitFor(() -> rows(pm) == 20 && !pm.isloading);	// pages 1 and 2; page 2's first row is off screen
		rule.server.call("login/loginout", "token", SystemSetting.token);
		synchronized (rule.server) {	// no answer before page 3 is asked for with the stale token
			// Reaching the top row starts the request for page 3 with the stale token, and
			// isloading shows it is pending.
			list(pm).setSelection(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(pm.isloading);
			rule.logIn("login", "cat", "pw");
		}
		// Reselecting row 0 on each poll asks again once the refused answer has been handled.
		waitFor(() -> {
			list(pm).setSelection(0);
			return !pm.isloading && !pm.hasMore;
		});
		assertEquals(22, rows(pm));
		// m1 at the top shows that page 3 was added once, above the other pages.
		assertEquals("m1", msg(pm, 0));
	}
}
