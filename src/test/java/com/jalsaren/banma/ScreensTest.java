/*
 * Opens each activity named in SCREENS with the extras its callers pass, against a fresh stub
 * server with no user logged in. It then checks that the activity's content frame holds at least
 * one view. The loop stops at the first screen that throws or has an empty layout, and names that
 * class in the failure.
 */
package com.jalsaren.banma;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

/** Every screen opens with the extras its starters pass and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A type list holding one type, passed to the screens that let the user pick a thread type.
	 */
	static final String TYPES = "[{\"typeid\":\"1\",\"typename\":\"T\"}]";
	/**
	 * Each row is a class name followed by extra name/value pairs. A null value, as for ficonurl,
	 * is put as a null String extra.
	 */
	static final String[][] SCREENS = {
		{"com.jalsaren.banma.index.BanmaLogoActivity"},
		{"com.jalsaren.banma.index.BaseActivity", "adurl", ""},
		{"com.jalsaren.banma.login.LoginActivity", "type", "login", "from", "banmaLogo"},
		{"com.jalsaren.banma.login.LoginActivity", "type", "reg", "from", "banmaLogo"},
		{"com.jalsaren.banma.login.LoginActivity", "type", "resetpwd", "from", "myspace"},
		{"com.jalsaren.banma.myspace.MyThreadActivity"},
		{"com.jalsaren.banma.myspace.MyCardboxActivity"},
		{"com.jalsaren.banma.myspace.MyCreditRecordActivity"},
		{"com.jalsaren.banma.myspace.MyspaceEditorActivity"},
		{"com.jalsaren.banma.notice.NoticeActivity"},
		{"com.jalsaren.banma.notice.PMActivity", "plid", "1", "toUid", "2"},
		{"com.jalsaren.banma.fav.FavActivity"},
		{"com.jalsaren.banma.mission.MissionActivity"},
		{"com.jalsaren.banma.gift.GiftDetailActivity", "mallID", "1"},
		{"com.jalsaren.banma.topic.BankuaiActivity", "fid", "1", "fname", "F", "ficonurl", null, "ftieshu", "0"},
		{"com.jalsaren.banma.topic.AddNewTopicActivity", "fid", "1", "typeArray", TYPES},
		{"com.jalsaren.webview.WebViewActivity", "contenttype", "thread", "threadid", "1", "contentid", "2"},
		{"com.jalsaren.webview.WebViewActivity", "contenttype", "ad", "url", "http://localhost/"},
		{"com.jalsaren.webview.WebViewWithOpActivity", "contenttype", "new", "contentid", "1"},
		{"com.jalsaren.android.widget.SharePopupWindow", "id", "1", "type", "tid", "title", "t"},
		{"com.jalsaren.android.widget.FeedbackPopupWindow", "fid", "1", "tid", "2", "rid", "0", "typeid", "0", "type", "thread"},
		{"com.jalsaren.android.widget.PMPopupWindow", "uid", "2"},
		{"com.jalsaren.android.widget.TypeSelectPopupWindow", "typeArray", TYPES},
		{"com.jalsaren.android.widget.SubThreadPopupWindow", "subthread", "[{\"fid\":\"3\",\"name\":\"S\",\"icon\":\"\",\"threads\":\"1\"}]"},
		{"com.jalsaren.android.widget.ADPopupWindow", "imgurl", "http://localhost/a.png", "clickurl", "http://localhost/"},
		{"me.nereo.multi_image_selector.MultiImageSelectorActivity"},
	};
	/**
	 * Starts the stub server before each test, points SystemSetting.BANMA_URL at it and logs out,
	 * so screens that load data on start reach a live server.
	 */
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	@Test
	public void everyScreenShowsItsLayout() throws Exception {
		for (String[] screen : SCREENS) {
			Intent intent = new Intent();
			// Starts at index 1 and steps by 2, so a row of one element gets no extras.
			for (int i = 1; i < screen.length; i += 2) {
				intent.putExtra(screen[i], screen[i + 1]);
			}
			// asSubclass fails at once if a listed name is not an Activity. setup runs the
			// lifecycle through to resume, so anything a screen does on create or resume runs
			// here.
			Activity activity = Robolectric.buildActivity(
					Class.forName(screen[0]).asSubclass(Activity.class), intent).setup().get();
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// The class name is the assert message, so a failure shows which screen has an empty
			// layout.
			assertTrue(screen[0], content.getChildCount() > 0);
		}
	}
}
