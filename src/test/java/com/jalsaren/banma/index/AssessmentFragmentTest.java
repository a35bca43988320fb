/*
 * Tests the 排行榜 tab of the main screen against the stub server. open starts BaseActivity, waits
 * for its loading dialog to close and switches to the tab, and scrolling to the end makes the
 * fragment request the next page. The tests cover paging on the 最新 tab until an empty page ends
 * it, switching to the best-score tab, showing a cached page while the server is down, asking for
 * a failed page again, ignoring a late reply for the tab that was left, and downloading a game
 * file into Downloads.
 */
package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.gift.GiftDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.jalsaren.android.widget.MyTabWidget;
import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class AssessmentFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/** The main screen on its 排行榜 tab. */
	static AssessmentFragment open() throws Exception {
		// An empty adurl starts the main screen without an advertisement.
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("adurl", "")).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(1);
		// Idling the looper lets the tab switch attach the fragment before it is returned.
		shadowOf(main.getMainLooper()).idle();
		return main.assessmentListFragment;
	}

	static ListView list(AssessmentFragment f) {
		return (ListView) f.getView().findViewById(R.id.commonlist);
	}

	/**
	 * Counts the adapter's items directly, without the footer subtraction of ForumServerRule.rows.
	 */
	static int rows(AssessmentFragment f) {
		return f.assessmentAdapter.getCount();
	}

	static View row(AssessmentFragment f, int i) {
		return f.assessmentAdapter.getView(i, null, list(f));
	}

	/**
	 * Switches the pinned tab bar to its second tab, best score, and idles so the switch is
	 * handled.
	 */
	static void bestScore(AssessmentFragment f) {
		((MyTabWidget) f.getView().findViewById(R.id.pinned_tabbar)).setSelectedTab(1, true);
		shadowOf(f.getActivity().getMainLooper()).idle();
	}

	static void scrollToEnd(AssessmentFragment f) {
		// Thirty half-screen scrolls reach the bottom of a list of up to a few dozen rows, which
		// is where the fragment asks for the next page.
		for (int i = 0; i < 30; i++) {
			list(f).scrollListBy(list(f).getHeight() / 2);
		}
	}

	@Test
	public void pagesNewestFirstSwitchesToBestScoreAndShowsTheCachedPageFirst() throws Exception {
		AssessmentFragment f = open();
		// The first page holds at least 10 rows; the wait also needs loading to have ended.
		waitFor(() -> rows(f) >= 10 && !f.isloading);
		assertEquals("地铁跑酷评测：老牌跑酷", text(row(f, 0), R.id.cell_assessment_title));
		assertEquals("动作射击|米哈游", text(row(f, 1), R.id.cell_assessment_type));
		scrollToEnd(f);
		// Page 2 adds two rows, 10 + 2 = 12, the last of them 开心消消乐.
		waitFor(() -> rows(f) == 12 && !f.isloading);
		assertEquals("开心消消乐评测：三消老树开新花", text(row(f, 11), R.id.cell_assessment_title));
		// page 3 is empty: paging ends, nothing is added
		scrollToEnd(f);
		// The empty page 3 clears hasMore and adds nothing, so the count stays 12.
		waitFor(() -> !f.hasMore);
		assertEquals(12, rows(f));

		bestScore(f);
		waitFor(() -> "纪念碑谷".equals(text(row(f, 0), R.id.cell_assessment_name)) && !f.isloading);
		assertEquals("9.6", text(row(f, 0), R.id.cell_assessment_point));
		row(f, 0).findViewById(R.id.cellrootview).performClick();
		Intent article = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("article", article.getStringExtra("contenttype"));
		assertEquals("504", article.getStringExtra("aid"));
		assertEquals("5", article.getStringExtra("threadid"));
		// The best-score tab has its own paging, and its second page also brings the total to 12.
		scrollToEnd(f);	// the new tab pages again
		waitFor(() -> rows(f) == 12 && !f.isloading);

		// With the server stopped, the new main screen can only show the cached best-score page,
		// 10 rows headed by 纪念碑谷.
		rule.server.stop();
		AssessmentFragment again = open();
		bestScore(again);
		assertEquals(10, rows(again));
		assertEquals("纪念碑谷", text(row(again, 0), R.id.cell_assessment_name));
	}

	/**
	 * Unlike bestScore, this does not idle the looper, so replies already queued are handled
	 * later.
	 */
	static void tab(AssessmentFragment f, int i) {	// a tap, with no reply handled yet
		((MyTabWidget) f.getView().findViewById(R.id.pinned_tabbar)).setSelectedTab(i, true);
	}

	@Test
	public void aFailedPageIsAskedAgainAndALatePageOfTheOldTabIsNoFirstPage() throws Exception {
		AssessmentFragment f = open();
		waitFor(() -> rows(f) == 10 && !f.isloading);
		// Nothing listens on port 1, so the request for page 2 fails.
		SystemSetting.BANMA_URL = "http://localhost:1/";	// offline
		scrollToEnd(f);
		waitFor(() -> !f.isloading);
		SystemSetting.BANMA_URL = rule.server.url();
		// Scrolling back up first lets the next scroll reach the end again and ask for more.
		list(f).scrollListBy(-list(f).getHeight());
		scrollToEnd(f);
		// After the failure the next request is page 2 again, so the list reaches 12 rows and not
		// a page further.
		waitFor(() -> rows(f) == 12 && !f.isloading);	// page 2, not 3
		assertEquals("开心消消乐评测：三消老树开新花", text(row(f, 11), R.id.cell_assessment_title));

		scrollToEnd(f);	// page 3 is asked for, then the user, offline, switches tabs
		SystemSetting.BANMA_URL = "http://localhost:1/";
		tab(f, 1);
		Thread.sleep(500);	// the reply of page 3 comes in
		// Handles the late reply to page 3 of 最新 while the best-score tab is shown.
		shadowOf(f.getActivity().getMainLooper()).idle();
		tab(f, 0);	// shows the cached first page of 最新
		// The cached first page of 最新 is shown with 10 rows, so the late reply was not taken as
		// the first page of either tab.
		assertEquals(10, rows(f));
		assertEquals("地铁跑酷评测：老牌跑酷", text(row(f, 0), R.id.cell_assessment_title));
	}

	@Test
	public void downloadsTheReviewedGameIntoDownloads() throws Exception {
		AssessmentFragment f = open();
		waitFor(() -> rows(f) >= 10 && !f.isloading);
		bestScore(f);
		waitFor(() -> "纪念碑谷".equals(text(row(f, 0), R.id.cell_assessment_name)) && !f.isloading);
		// The top best-score row has no download link and only shows a toast.
		row(f, 0).findViewById(R.id.cell_assessment_xiazai).performClick();
		assertEquals("暂无下载链接", ShadowToast.getTextOfLatestToast());
		// Row 5 has a link, so the file is downloaded from the stub server.
		row(f, 5).findViewById(R.id.cell_assessment_xiazai).performClick();
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		// The file is named xiaoxiaole.apk in the public Downloads directory.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"xiaoxiaole.apk");
		byte[] served = Files.readAllBytes(Paths.get("stubs/server/files/xiaoxiaole.apk"));
		// Waits until the size matches that of the served file, then compares the content too.
		waitFor(() -> apk.length() == served.length);
		assertEquals(new String(served), new String(Files.readAllBytes(apk.toPath())));
	}
}
