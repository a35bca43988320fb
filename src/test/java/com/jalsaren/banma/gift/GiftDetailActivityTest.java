/*
 * Tests the gift detail screen against the stub server. open starts the screen for one gift and
 * waits until the data has loaded, and tap presses a button, reads the tip dialog and closes it.
 * The tests cover the shown gift, its history and recommendations, claiming and hunting codes as a
 * registered user, and the refusals for an empty pool, for gifts without hunting and for a guest.
 * The stub server's gift data (free counts, codes, prices) fixes the expected texts.
 */
package com.jalsaren.banma.gift;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;

@RunWith(RobolectricTestRunner.class)
public class GiftDetailActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	/**
	 * Waits until the date field has text and the loading dialog is gone, so the gift's data is
	 * shown before the test reads it.
	 */
	static GiftDetailActivity open(String mallID) throws Exception {
		GiftDetailActivity a = Robolectric
				.buildActivity(GiftDetailActivity.class, new Intent().putExtra("mallID", mallID)).setup().get();
		waitFor(() -> text(a, R.id.cell_gift_date).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	/**
	 * Public so other tests can read a TextView's text from any view tree.
	 */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Reads from the whole window, so views inside the activity's layout can be found by id.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Taps the button and returns the tip dialog's headline and text once the server answered. */
	static String tap(GiftDetailActivity a, int button) throws Exception {
		a.findViewById(button).performClick();
		// The tip_lable1 check separates the server's tip dialog from a loading dialog that may be
		// the latest one shown.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tip_lable1) != null);
		Dialog tip = ShadowDialog.getLatestDialog();
		// The headline and the message are joined with one space, giving strings such as "领取失败
		// 领取失败".
		String shown = ((TextView) tip.findViewById(R.id.tip_lable1)).getText() + " "
				+ ((TextView) tip.findViewById(R.id.tip_lable2)).getText();
		// Closing the tip means the next call's wait can only be met by a newly shown tip dialog.
		tip.findViewById(R.id.tipdialog_ok).performClick();
		return shown;
	}

	@Test
	public void showsTheGiftItsHistoryAndRecommendationsThatOpenTheirOwnDetail() throws Exception {
		GiftDetailActivity a = open("1");
		assertEquals("开心消消乐新手礼包", text(a, R.id.cell_gift_title));
		// Gift 1 costs 0 斑马币 and has 4 codes left.
		assertEquals("领取（0斑马币)", text(a, R.id.giftdetail_buy));
		assertEquals("4", text(a, R.id.cell_gift_freemount));
		// The gift's description is loaded into the WebView as HTML data, not from a URL.
		assertTrue(shadowOf((WebView) a.findViewById(R.id.giftdetail_webview)).getLastLoadDataWithBaseURL().data
				.contains("精力瓶"));
		// The history tab lists one claim, by ann.
		a.findViewById(R.id.giftdetail_his).performClick();
		View his = a.hisAdapter.getView(0, null, (ViewGroup) a.findViewById(R.id.giftdetail_hislist));
		assertEquals(1, a.hisAdapter.getCount());
		assertEquals("ann", text(his, R.id.cell_gifthislist_name));

		ViewGroup recommended = (ViewGroup) a.findViewById(R.id.giftdetail_recommondlist);
		// The second recommendation, gift 3, opens another detail screen with its own mallID.
		assertEquals(2, recommended.getChildCount());
		assertEquals("阴阳师式神礼包", text(recommended.getChildAt(1), R.id.gift_recommend_title));
		recommended.getChildAt(1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("mallID"));
	}

	@Test
	public void claimsACodeOnceIntoTheBoxAndHuntsAClaimedOne() throws Exception {
		// Registers a new user, eve, so her claims start with none taken.
		String token = rule.logIn("login/reg", "eve", "123456");
		GiftDetailActivity a = open("1");
		assertEquals("恭喜您领取成功 XXL-7Q2M-K8PA", tap(a, R.id.giftdetail_buy));
		// The claim is also checked on the server, whose free count drops from 4 to 3.
		assertEquals("3", rule.server.call("mall/detail", "mallId", "1").get("freeNumber").getAsString());
		// a second claim of the same gift is refused
		assertEquals("领取失败 领取失败", tap(a, R.id.giftdetail_buy));
		// 淘号 hands out a code already given out, so it may be ann's or eve's
		String hunted = tap(a, R.id.giftdetail_find);
		assertTrue(hunted, hunted.equals("恭喜您淘号成功 XXL-9F4C-PL0S") || hunted.equals("恭喜您淘号成功 XXL-7Q2M-K8PA"));
		// a gift that costs more 斑马币 than eve has
		assertEquals("斑马币不足",
				rule.server.call("mall/sales", "mallId", "5", "salesId", "15", "token", token).get("msg").getAsString());
	}

	@Test
	public void refusesAnEmptyPoolAHuntWhereNoneIsAllowedAndAGuest() throws Exception {
		// Gift 3 is opened as a guest, so the claim button asks for a login instead of claiming.
		GiftDetailActivity a = open("3");
		a.findViewById(R.id.giftdetail_buy).performClick();
		// The login screen is started for a result and picked by its intent action, not by class
		// name.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.jalsaren.banma.login.LoginActivity", login.getAction());
		assertEquals("0", text(a, R.id.cell_gift_freemount));
		assertEquals("已领完", text(a, R.id.cell_gift_status));

		// Logging in only changes the static login state, so the screen already open sends eve's
		// token with its next request.
		rule.logIn("login/reg", "eve", "123456");
		// With no free codes left, the claim is refused even for a logged-in user.
		assertEquals("领取失败 领取失败", tap(a, R.id.giftdetail_buy));
		// Hunting still works on an empty pool and returns a code already handed out.
		assertEquals("恭喜您淘号成功 YYS-5T6Y-7U8I", tap(a, R.id.giftdetail_find));
		// Gift 4 does not allow hunting, so its hunt button is not clickable.
		assertFalse(open("4").findViewById(R.id.giftdetail_find).isClickable());
	}
}
