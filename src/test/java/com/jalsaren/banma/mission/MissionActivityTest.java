/*
 * Checks that MissionActivity lists the logged-in user's missions on each state tab and opens them
 * from the stub server. The test registers cat, applies for missions 3 and 2, and deletes 2. It
 * then waits for each tab's single row, reads its cells through the adapter, and clicks the row to
 * see which activity, if any, is started.
 */
package com.jalsaren.banma.mission;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.webview.WebViewWithOpActivity;

@RunWith(RobolectricTestRunner.class)
public class MissionActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/**
	 * The list with id commonlist is the one whose adapter every tab refills.
	 */
	static ListView list(MissionActivity m) {
		return (ListView) m.findViewById(R.id.commonlist);
	}

	/**
	 * A ListView with footers wraps its adapter, and the wrapper's count includes them; for
	 * example, one mission plus a footer gives a count of 2 and a rows value of 1.
	 */
	static int rows(MissionActivity m) {
		return list(m).getAdapter().getCount() - list(m).getFooterViewsCount();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachStateOfTheUsersMissionsAndOpensOne() throws Exception {
		String token = rule.logIn("login/reg", "cat", "pw");
		rule.server.call("task/apply", "taskid", "3", "token", token);
		rule.server.call("task/apply", "taskid", "2", "token", token);
		rule.server.call("task/del", "taskid", "2", "token", token);
		MissionActivity m = Robolectric.buildActivity(MissionActivity.class).setup().get();
		waitFor(() -> rows(m) == 1);
		View row = list(m).getAdapter().getView(0, null, list(m));
		assertEquals("发表一篇新帖", text(row, R.id.cell_newmission_name));
		assertEquals("人气35", text(row, R.id.cell_newmission_hot));
		assertEquals("20斑马币", text(row, R.id.cell_newmission_bounds));
		// Clicking the row's root view starts WebViewWithOpActivity with the mission's id in the
		// "contentid" extra.
		row.findViewById(R.id.cellrootview).performClick();
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(WebViewWithOpActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("contentid"));

		SwitchTabWidget tabs = (SwitchTabWidget) m.findViewById(R.id.mySwitchTab);
		tabs.setSwitched(1);
		// Matching on the name as well as the count keeps the previous tab's single row from
		// satisfying rows == 1 before the new answer arrives.
		waitFor(() -> rows(m) == 1 && ((JSONObject) list(m).getAdapter().getItem(0)).optString("name").equals("发表五篇新帖"));
		assertEquals("人气9", text(list(m).getAdapter().getView(0, null, list(m)), R.id.cell_newmission_hot));
		tabs.setSwitched(3);
		waitFor(() -> rows(m) == 1 && ((JSONObject) list(m).getAdapter().getItem(0)).optString("name").equals("回复三次帖子"));
		// a failed mission does not open
		list(m).getAdapter().getView(0, null, list(m)).findViewById(R.id.cellrootview).performClick();
		// getNextStartedActivity returns null when the click started no activity.
		assertEquals(null, shadowOf(m).getNextStartedActivity());
	}
}
