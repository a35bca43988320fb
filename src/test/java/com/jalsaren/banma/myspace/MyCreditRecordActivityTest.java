/*
 * Tests MyCreditRecordActivity, which pages the user's coin records from the stub server and
 * reloads them on a pull. drag() feeds a down event, two moves and an up event, all with one
 * timestamp, to a PullToRefreshView. The tests read the activity's listAdapter, hasMore and
 * isloading fields to tell when a page has arrived. The last test holds the server's lock so that
 * a later page is requested with a logged-out token, then checks that the page is asked for again
 * after logging back in.
 */
package com.jalsaren.banma.myspace;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

@RunWith(RobolectricTestRunner.class)
public class MyCreditRecordActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/**
	 * Starts at y=10 and moves down in two equal steps; for example, a distance of 600 gives moves
	 * to 310 and 610, and the up event at 610.
	 */
	static void drag(View pull, float distance) {
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}

	@Test
	public void listsTheCoinChangesNewestFirstAndRefreshesOnALongPull() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		rule.server.call("home/sign", "token", token);
		MyCreditRecordActivity a = Robolectric.buildActivity(MyCreditRecordActivity.class).setup().get();
		ListView list = a.findViewById(R.id.commonlist);
		// Waiting on hasMore as well as the count makes sure paging has stopped before the row is
		// read.
		waitFor(() -> a.listAdapter.getCount() == 1 && !a.hasMore);	// page 2 came back empty
		View row = a.listAdapter.getView(0, null, list);
		assertEquals(LocalDate.now().toString(), text(row, R.id.cell_mycreditrecord_time));
		assertEquals("每日签到", text(row, R.id.cell_mycreditrecord_operation));
		assertEquals("+5斑马币", text(row, R.id.cell_mycreditrecord_points));

		PullToRefreshView pull = a.findViewById(R.id.index_scrollView);
		drag(pull, 40);
		// A 40-pixel drag leaves the state at 0, a 600-pixel drag moves it to 2, and the wait
		// below expects it to return to 0.
		assertEquals(0, pull.getPullToRefreshViewState());
		drag(pull, 600);
		assertEquals(2, pull.getPullToRefreshViewState());
		waitFor(() -> pull.getPullToRefreshViewState() == 0);
	}

	@Test
	public void aStaleTokenListsNothing() throws Exception {
		rule.server.call("home/sign", "token", rule.logIn("login", "ann", "123456"));
		// Overwriting SystemSetting.token makes the activity ask with a token the server does not
		// know; isloading turning false shows the refused answer was handled while the list stayed
		// empty.
		SystemSetting.token = "stale";
		MyCreditRecordActivity a = Robolectric.buildActivity(MyCreditRecordActivity.class).setup().get();
		waitFor(() -> !a.isloading);
		assertEquals(0, a.listAdapter.getCount());
	}

	@Test
	public void aLaterPageRefusedForAStaleTokenIsAskedForAgain() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		for (int i = 0; i < 12; i++) {	// a record each: a page of 10 and a page of 2
			rule.server.call("forum/replay", "token", token, "tid", "101", "message", "顶" + i);
		}
		MyCreditRecordActivity a = Robolectric.buildActivity(MyCreditRecordActivity.class).setup().get();
		waitFor(() -> a.listAdapter.getCount() == 10 && !a.isloading);
		// Logging out makes the token the app holds stale before page 2 is requested.
		rule.server.call("login/loginout", "token", token);
		synchronized (rule.server) {	// no answer before page 2 is asked for with the stale token
			// Selecting row 9, the last row of page 1, scrolls to the end, which starts the
			// request for page 2; idling runs it while the held lock keeps the answer back.
			a.mListView.setSelection(9);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isloading);
			rule.logIn("login", "ann", "123456");
		}
		// Reselecting the last row on every poll keeps asking for the next page, so the retried
		// page 2 and the final empty page are both fetched; 12 rows means page 2's two records
		// were added once.
		waitFor(() -> {
			a.mListView.setSelection(a.listAdapter.getCount() - 1);
			return !a.isloading && !a.hasMore;
		});
		assertEquals(12, a.listAdapter.getCount());
	}

	/**
	 * Public so that other tests can import it for reading row cells.
	 */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
