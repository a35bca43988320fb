/*
 * Tests the favourites screen against the stub server with the user ann logged in. The section tab
 * and the thread tab each list the stored favourites, open the forum or thread on a tap, and
 * shrink once a deletion is answered. Another test checks that marking a section as home updates
 * SystemSetting.indexpage and the "indexpage1" preference, and that deleting that section clears
 * both. The last test deletes two threads, the second tapped after the first answer is already on
 * its way, and expects only the third to remain.
 */
package com.jalsaren.banma.fav;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.myspace.MyCreditRecordActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.topic.BankuaiActivity;
import com.jalsaren.banma.util.SystemSetting;

/**
 * Each test gets its own stub server through the rule, so favourites added or deleted in one test
 * do not carry over.
 */
@RunWith(RobolectricTestRunner.class)
public class FavActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/**
	 * Builds a new row view for position i with no view to reuse, so the row shows the adapter's
	 * current data.
	 */
	static View row(FavBankuaiFragment f, int i) {
		return f.listAdapter.getView(i, null, f.mListView);
	}

	@Test
	public void listsOpensAndDeletesSectionsAndThreads() throws Exception {
		// ann's stored favourites give two sections; the thread added below brings the thread list
		// to three.
		String token = rule.logIn("login", "ann", "123456");
		rule.server.call("home/addFavorite", "token", token, "id", "201", "idtype", "tid", "title", "角色养成心得");
		FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
		FavBankuaiFragment sections = a.favBankuaiFragment;
		// The sections arrive by an asynchronous request, so the test polls the main looper until
		// the adapter holds both.
		waitFor(() -> sections.listAdapter.getCount() == 2);
		View first = row(sections, 0);
		assertEquals("礼包发放", text(first, R.id.cell_favbankuai_name));
		// Tapping the first row opens BankuaiActivity for forum 3, the id of 礼包发放.
		first.findViewById(R.id.cellrootview).performClick();
		Intent forum = shadowOf(a).getNextStartedActivity();
		assertEquals(BankuaiActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals("3", forum.getStringExtra("fid"));
		// The row only disappears once the server has answered the delete, hence the wait for a
		// count of 1.
		first.findViewById(R.id.cell_favbankuai_qx).performClick();
		waitFor(() -> sections.listAdapter.getCount() == 1);

		// The thread fragment is attached only after the tab switch is processed on the main
		// looper.
		a.mytabWidget.tabitems.get(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FavThreadFragment threads = a.favThreadFragment;
		waitFor(() -> threads.listAdapter.getCount() == 3);
		View thread = threads.listAdapter.getView(0, null, threads.mListView);
		assertEquals("角色养成心得", text(thread, R.id.cell_favthread_name));
		thread.findViewById(R.id.cellrootview).performClick();
		// The thread opened is the one added at the start, id 201.
		assertEquals("201", shadowOf(a).getNextStartedActivity().getStringExtra("contentid"));
		thread.findViewById(R.id.cell_favthread_qx).performClick();
		waitFor(() -> threads.listAdapter.getCount() == 2);
	}

	@Test
	public void setsAndClearsTheHomeForumAndDeletingItClearsItToo() throws Exception {
		rule.logIn("login", "ann", "123456");
		FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
		// the forums as the index tab caches them (J10)
		new DBhelper(a).updateCache("bankuai_index", rule.server.call("getForum", "fid", "0").toString());
		FavBankuaiFragment sections = a.favBankuaiFragment;
		waitFor(() -> sections.listAdapter.getCount() == 2);
		// The home button on the second row (forum 2, 手游综合) sets the home section in memory and
		// stores it under "indexpage1".
		row(sections, 1).findViewById(R.id.cell_favbankuai_swzy).performClick();
		assertEquals("2", SystemSetting.indexpage.getString("fid"));
		assertEquals("手游综合", new JSONObject(a.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("indexpage1", "")).getString("name"));
		// A second tap on the same button turns the home section off again.
		row(sections, 1).findViewById(R.id.cell_favbankuai_swzy).performClick();
		assertNull(SystemSetting.indexpage);

		// Sets the home section again, then deletes that same section, which must clear the home
		// setting too.
		row(sections, 1).findViewById(R.id.cell_favbankuai_swzy).performClick();
		row(sections, 1).findViewById(R.id.cell_favbankuai_qx).performClick();
		waitFor(() -> sections.listAdapter.getCount() == 1);
		assertNull(SystemSetting.indexpage);
		// After the delete the preference holds an empty string, not a missing key, so the default
		// null is not returned.
		assertEquals("", a.getSharedPreferences(SystemSetting.SP_USERINFO, 0).getString("indexpage1", null));
	}

	@Test
	public void twoThreadsDeletedBeforeTheFirstAnswerLeaveTheThirdListed() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		rule.server.call("home/addFavorite", "token", token, "id", "201", "idtype", "tid", "title", "角色养成心得");
		FavActivity a = Robolectric.buildActivity(FavActivity.class).setup().get();
		a.mytabWidget.tabitems.get(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FavThreadFragment threads = a.favThreadFragment;
		waitFor(() -> threads.listAdapter.getCount() == 3);
		// Builds the view for the second row while the list still has three entries, so the second
		// tap targets the thread that was second at the start.
		View second = threads.listAdapter.getView(1, null, threads.mListView);
		threads.listAdapter.getView(0, null, threads.mListView).findViewById(R.id.cell_favthread_qx).performClick();
		// the first answer is on its way to the main thread before the second tap
		while (rule.server.call("home/favorite", "type", "tid", "token", token).getAsJsonArray("favoriteList").size() > 2) {
			Thread.sleep(20);
		}
		// Gives that answer time to reach the main thread before the second delete starts.
		Thread.sleep(200);
		second.findViewById(R.id.cell_favthread_qx).performClick();
		// From three threads, the two deletions leave one: the thread that was third, 新手问答第1期.
		waitFor(() -> threads.listAdapter.getCount() == 1);
		assertEquals("新手问答第1期", text(threads.listAdapter.getView(0, null, threads.mListView), R.id.cell_favthread_name));
	}
}
