/*
 * Robolectric tests of the gift tab of the main screen, run against the stub forum server that the
 * rule holds. The first test loads the seed gifts, pages to the end, reads a row, searches titles
 * and opens one gift's detail screen. The second test first calls twelveGifts to restart the
 * server with twelve gifts, so the mall has two pages. It then makes page requests fail by
 * pointing SystemSetting.BANMA_URL at a closed port and checks how failed and late pages are
 * handled. Each test selects tab 2 and idles the main looper before it reads
 * main.giftListFragment.
 */
package com.jalsaren.banma.index;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static com.jalsaren.banma.gift.GiftDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;
import com.jalsaren.banma.gift.GiftDetailActivity;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.stubserver.ForumServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

@RunWith(RobolectricTestRunner.class)
public class GiftListFragmentTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@Test
	public void listsTheGiftsSearchesTheirTitlesAndOpensOne() throws Exception {
		// An empty "adurl" extra starts no ad page; a non-empty one opens it at once, as
		// IndexBankuaiFragmentTest checks.
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("adurl", "")).setup().get();
		// The first load shows a dialog, and the tab is switched only after that dialog has
		// closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(2);
		// Idling runs the posted tab change, so giftListFragment and its view exist on the next
		// line.
		shadowOf(main.getMainLooper()).idle();
		GiftListFragment f = main.giftListFragment;
		ListView list = (ListView) f.getView().findViewById(R.id.commonlist);
		// Checking that isloading is false as well as the count of 6 makes sure the first request
		// has finished, not just that rows arrived.
		waitFor(() -> f.listAdapter.getCount() == 6 && !f.isloading);
		// page 2 is empty: paging ends with the 6 gifts
		for (int i = 0; i < 20; i++) {
			// Twenty scrolls of half a list height each reach the bottom, and that is what asks
			// for the next page.
			list.scrollListBy(list.getHeight() / 2);
		}
		waitFor(() -> !f.hasMore && !f.isloading);
		assertEquals(6, f.listAdapter.getCount());
		// A row is built with a null convertView so its texts can be read; index 1 is the second
		// gift.
		View row = f.listAdapter.getView(1, null, list);
		assertEquals("王者荣耀新春礼包", text(row, R.id.cell_gift_title));
		assertEquals("3", text(row, R.id.cell_gift_freemount));
		assertEquals("普发", text(row, R.id.cell_gift_dj));

		View search = f.getView().findViewById(R.id.searchcontent);
		((View) f.getView().findViewById(R.id.ibtn_right).getParent()).performClick();
		assertEquals(View.VISIBLE, search.getVisibility());
		TextView field = (TextView) f.getView().findViewById(R.id.searchtext);
		field.setText("消消乐");
		f.getView().findViewById(R.id.searchbtn).performClick();
		// Two titles contain "消消乐".
		waitFor(() -> f.listAdapter.getCount() == 2 && !f.isloading);
		assertEquals("开心消消乐周末礼包", text(f.listAdapter.getView(1, null, list), R.id.cell_gift_title));
		field.setText("没有这个礼包");
		f.getView().findViewById(R.id.searchbtn).performClick();
		// A query that matches no title empties the list.
		waitFor(() -> f.listAdapter.getCount() == 0 && !f.isloading);
		field.setText("");
		f.getView().findViewById(R.id.searchbtn).performClick();
		// An empty query brings back all six gifts.
		waitFor(() -> f.listAdapter.getCount() == 6 && !f.isloading);

		f.listAdapter.getView(2, null, list).findViewById(R.id.cellrootview).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The started intent carries the mallID of row 2.
		assertEquals("3", detail.getStringExtra("mallID"));
	}

	/** Serves the seed's gifts twice over (ids 11 to 16 added), so that the mall has a second page. */
	void twelveGifts() throws Exception {
		// The seed is read from a path relative to the working directory, so the tests must run
		// from the project root.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray gifts = data.getAsJsonArray("gifts");
		// The loop walks a deep copy, so the gifts it appends are not visited again. Each copy
		// also gets its own mallId, with "1" put in front: for example "3" becomes "13".
		for (JsonElement g : gifts.deepCopy()) {
			g.getAsJsonObject().addProperty("mallId", "1" + g.getAsJsonObject().get("mallId").getAsString());
			gifts.add(g);
		}
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The running server is replaced: forum.data points the new server at the temp file.
		rule.server.stop();
		System.setProperty("forum.data", file.getPath());
		rule.server = ForumServer.start(0);
		// Clearing the property straight after the start leaves later servers on the seed data.
		System.clearProperty("forum.data");
		// The new server has its own URL, so the app's base URL is reset to it.
		SystemSetting.BANMA_URL = rule.server.url();
	}

	/**
	 * Scrolls the list to its bottom, the same way the first test does.
	 */
	static void toEnd(ListView list) {
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
	}

	@Test
	public void aFailedPageIsAskedAgainAndALatePageIsNoFirstPage() throws Exception {
		twelveGifts();
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("adurl", "")).setup().get();
		((TabBarWidget) main.findViewById(R.id.index_tabbar)).setSelectedTab(2);
		shadowOf(main.getMainLooper()).idle();
		GiftListFragment f = main.giftListFragment;
		ListView list = (ListView) f.getView().findViewById(R.id.commonlist);
		// The first page of the twelve gifts holds 10.
		waitFor(() -> f.listAdapter.getCount() == 10 && !f.isloading);
		// Nothing listens on port 1, so the page-2 request fails.
		SystemSetting.BANMA_URL = "http://localhost:1/";	// offline
		toEnd(list);
		waitFor(() -> !f.isloading);
		SystemSetting.BANMA_URL = rule.server.url();
		// Scrolling up and back down asks for more again. A count of 12 shows that the failed page
		// 2 was requested again rather than skipped.
		list.scrollListBy(-list.getHeight());
		toEnd(list);
		waitFor(() -> f.listAdapter.getCount() == 12 && !f.isloading);	// page 2, not 3

		// This asks for page 3. The search is then sent while the app is offline, before the
		// page-3 reply arrives.
		toEnd(list);	// page 3 is asked for, then the user, offline, searches
		SystemSetting.BANMA_URL = "http://localhost:1/";
		f.getView().findViewById(R.id.searchbtn).performClick();
		// The sleep lets the page-3 reply reach the main looper, and idle delivers it. The list
		// still holds the 10 cached first-page gifts, so the late reply was not taken as the first
		// page of the search.
		Thread.sleep(500);	// the reply of page 3 comes in
		shadowOf(main.getMainLooper()).idle();
		assertEquals(10, f.listAdapter.getCount());	// the cached first page
	}
}
