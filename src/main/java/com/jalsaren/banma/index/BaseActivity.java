/*
 * Hosts the app's main screen: a four-item tab bar reports clicks to onTabItemClicked, which swaps
 * fragments in one container through switchContent. switchContent hides the fragments it leaves
 * instead of removing them, so each keeps its state. The fourth tab needs a logged-in status;
 * otherwise the login screen opens for a result, and a successful return shows that tab through
 * onActivityResult. The current fragment tag is saved across recreation and reselected through
 * switchTab. Creation also posts a version check, and onClick serves the my-space menu buttons,
 * opening other screens or logging out.
 */
package com.jalsaren.banma.index;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.jalsaren.android.widget.BaseFragmentActivityWithDialog;
import com.jalsaren.android.widget.TabBarWidget;
import com.jalsaren.banma.R;
import com.jalsaren.banma.fav.FavActivity;
import com.jalsaren.banma.mission.MissionActivity;
import com.jalsaren.banma.myspace.MyCardboxActivity;
import com.jalsaren.banma.myspace.MyCreditRecordActivity;
import com.jalsaren.banma.myspace.MyThreadActivity;
import com.jalsaren.banma.notice.NoticeActivity;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.MyActivityStack;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BaseFragmentActivityWithDialog implements
		TabBarWidget.TabItemClickDelegate {
	LayoutInflater minflater;

	TabBarWidget mTabWidget;

	/**
	 * Index of the last tab actually switched to, or -1 before any; onResume reselects it. It
	 * stays unchanged when tab 3 is refused for lack of login.
	 */
	int curtab = -1;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	long exitTime = 0;
	Context context;
	/**
	 * Ad URL from the start intent, handed to the first BankuaiFragment that getCurFragment
	 * creates and then blanked.
	 */
	String adurl = "";
	/**
	 * Tag of the fragment now shown in the container, or empty before the first add; switchContent
	 * uses it to choose between adding and hiding/showing.
	 */
	String curFragmentTag = "";

	/**
	 * Cached fragments, created lazily by getCurFragment. After recreation they are null again
	 * even though the fragment manager restored the fragments under their tags.
	 */
	IndexBankuaiFragment indexBankuaiFragment;
	AssessmentFragment assessmentListFragment;
	GiftListFragment giftListFragment;
	MyspaceFragment myspaceFragment;

	public int title_position[] = new int[2];

	enum FragmentTag {
		BankuaiFragment, AssessmentlistFragment, GiftlistFragment, MyspaceFragment
	}

	protected AlertDialog quitDialog;
	protected AlertDialog.Builder quitDialogBuild;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		adurl = getIntent().getStringExtra("adurl");

		setContentView(R.layout.baseview_layout);

		minflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		init();
		
		// A fresh start opens tab 0. After recreation the saved tag picks the tab instead, and an
		// empty saved tag selects none.
		if (savedInstanceState == null) {
			mTabWidget.setSelectedTab(0);
		}else{
			curFragmentTag = savedInstanceState.getString("curFragmentTag");
			switchTab(curFragmentTag);
		}
		

		// A "myspace" extra with that same value selects tab 3 after the default selection above.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			String navaction = startIntent.getStringExtra("myspace");
			if (navaction != null) {
				if (navaction.equals("myspace")) {
					mTabWidget.setSelectedTab(3);

				}
			}
		}
		// Runs on each creation, including recreation, so the version check is posted again each
		// time.
		checkver();

	}

	protected void onPause() {
		super.onPause();
		// Cancels the pending HttpUtil requests of screens that are finishing. A version check or
		// logout still in flight goes on.
		HttpUtil.cancel();
		
	}

	protected void onRestart() {
		super.onRestart();
		Log.i("banma", "baseActivity restart");
		
		
	}

	protected void onStop() {
		super.onStop();
		Log.i("banma", "baseActivity stop");
	 
	}
	
	protected void onResume() {
		super.onResume();
 
		// Brings the bar back to the last tab switched to, or to tab 0 after a logout.
		if (curtab != -1) {
			mTabWidget.setSelectedTab(curtab);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate and passed to switchTab.
		outState.putString("curFragmentTag" ,curFragmentTag);
	}

	public void init() {
		mTabWidget = (TabBarWidget) findViewById(R.id.index_tabbar);
		mTabWidget.delegate = this;
		mTabWidget.tab_selected = -1;

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myspace_content_thread:

			startActivity(new Intent(BaseActivity.this, MyThreadActivity.class));
			break;

		case R.id.myspace_menu_2:
			startActivity(new Intent(BaseActivity.this, NoticeActivity.class));
			break;

		case R.id.myspace_menu_3:
			startActivity(new Intent(BaseActivity.this, FavActivity.class));
			break;

		case R.id.myspace_menu_4:
			startActivity(new Intent(BaseActivity.this, MissionActivity.class));
			break;

		case R.id.myspace_menu_5:
			startActivity(new Intent(BaseActivity.this,
					MyCardboxActivity.class));
			break;

		case R.id.myspace_menu_6:
			startActivity(new Intent(BaseActivity.this,
					MyCreditRecordActivity.class));
			break;

		case R.id.myspace_logout_content:

			// Local login data is cleared right away, without waiting for the server. logout()
			// clears it again on a resultCode of 0; only this opens the login screen.
			logout();
			SharedPreferences mySharedPreferences = this.getSharedPreferences(
					SystemSetting.SP_USERINFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("logininfo", "");
			editor.commit();

			SystemSetting.removeUserInfo();
			// curtab 0 makes the next onResume show tab 0 rather than the my-space tab.
			curtab = 0;
			mTabWidget.tab_selected = 0;
			mTabWidget.setSelectedTab(3);

			break;

		}

	}

	/**
	 * Returns the cached fragment for a tag, creating it on first request; an unknown tag returns
	 * null. Each fragment is created at most once per activity instance.
	 */
	public Fragment getCurFragment(String tagname) {

		Fragment temp = null;
		if ("BankuaiFragment".equals(tagname)) {
			if (indexBankuaiFragment == null) {
				indexBankuaiFragment = new IndexBankuaiFragment();
				// A null ad URL becomes "", and blanking the field afterwards means the URL
				// reaches only this first instance.
				indexBankuaiFragment.adurl = new String(
						adurl == null ? "" : adurl);
				adurl = "";
			}
			temp = indexBankuaiFragment;

		} else if ("GiftlistFragment".equals(tagname)) {
			if (giftListFragment == null) {
				giftListFragment = new GiftListFragment();
			}
			temp = giftListFragment;

		} else if ("AssessmentlistFragment".equals(tagname)) {
			if (assessmentListFragment == null) {
				assessmentListFragment = new AssessmentFragment();
			}
			temp = assessmentListFragment;

		} else if ("MyspaceFragment".equals(tagname)) {
			if (myspaceFragment == null) {
				myspaceFragment = new MyspaceFragment();
			}
			temp = myspaceFragment;

		}
		return temp;

	}

	
	/**
	 * Clicks the fourth child of the tab bar, the my-space tab, which leads to login when not
	 * logged in.
	 */
	public void toLogin() {
		mTabWidget.getChildAt(3).performClick();

	}

	// Back must be pressed twice within two seconds to exit; all key events are consumed.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {

				// Example: a press at 10 000 ms shows the toast; a second at 11 500 ms (1 500 ms
				// later) exits, while one at 12 500 ms shows the toast again and restarts the
				// window.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次就拜拜啦～",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					MyActivityStack.getInstance().exit();
					result = super.onKeyDown(keyCode, event);
				}

			}

		}

		return result;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the login screen opened by openLoginActivity moves to tab
		// 3. The tab bar already took index 3 when the login screen opened, so the tab is shown
		// directly.
		if (requestCode == SystemSetting.LOGINACTIVITYCODE
				&& resultCode == SystemSetting.LOGINSUCC)
			onTabItemClicked(3);
	}

	public void setUserinfoContent() {

	}

	/**
	 * Only the exact status "login" counts as logged in; any other value, including null, does
	 * not.
	 */
	public boolean checkLogin() {
		return "login".equals(SystemSetting.loginStatus);
	}

	
	/**
	 * Opens the login screen by action string with "from" and "type" extras; its result arrives in
	 * onActivityResult under LOGINACTIVITYCODE.
	 */
	public void openLoginActivity(String from) {
		Intent i = new Intent("com.jalsaren.banma.login.LoginActivity");
		i.putExtra("from", from);
		i.putExtra("type", "login");

		startActivityForResult(i, SystemSetting.LOGINACTIVITYCODE);

	}

	/**
	 * Posts the token, device id and platform to the logout endpoint. Only a resultCode of 0
	 * clears the stored login info; failures are just logged.
	 */
	public void logout() {

		String url = SystemSetting.BANMA_URL + "login/loginout";

		JSONObject params = new JSONObject();
		try {
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.i("banma", "logout request");

		// The dialog stays until onFinish, which runs after success and failure alike.
		ShowLoadingDialog("");

		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("hck", "onSuccess ");
					try {
						try {
							Log.i("banma", "" + response.toString());
							// A reply without resultCode throws JSONException here and is only
							// logged, leaving login data untouched.
							int resultCode = response.getInt("resultCode");

							if (resultCode == 0) {

								SharedPreferences mySharedPreferences = BaseActivity.this.getSharedPreferences(
										SystemSetting.SP_USERINFO,
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = mySharedPreferences
										.edit();
								editor.putString("logininfo", "");
								editor.commit();

								SystemSetting.removeUserInfo();
								curtab = 0;
							}

						} catch (JSONException e) {

							Log.e("hck", "" + e.toString());

						}

					} catch (Exception e) {
						Log.e("hck", "" + e.toString());
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());

				}

				@Override
				public void onFinish() {
					super.onFinish();
					DismissLoadingDialog();
				}

			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts the device id and platform to the version endpoint and shows the update dialog only
	 * when the server's version is newer than the installed one.
	 */
	public void checkver() {

		String url = SystemSetting.BANMA_URL + "ver";

		JSONObject params = new JSONObject();
		try {

			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.i("banma", "" + params.toString());

		ShowLoadingDialog("");

		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("hck", "onSuccess ");
					try {
						try {
							Log.i("banma", "" + response.toString());
							int resultCode = response.getInt("resultCode");

							if (resultCode == 0) {
								String ver = response.getString("ver");

								// Versions are compared part by part as numbers, so "1.10" is
								// newer than "1.9"; a missing part counts as 0.
								String[] mine = SystemSetting.getVersion(context).split("\\."), theirs = ver.split("\\.");
								// Example: installed "1.9", server "1.10": part 0 gives 1 vs 1,
								// part 1 gives 9 vs 10, so cmp is -1 and the dialog opens. "2.0"
								// vs "2" compares equal. A non-numeric part throws
								// NumberFormatException, caught by the outer catch, so no dialog.
								int cmp = 0;
								for (int i = 0; cmp == 0 && i < Math.max(mine.length, theirs.length); i++) {
									cmp = Integer.compare(i < mine.length ? Integer.parseInt(mine[i]) : 0,
											i < theirs.length ? Integer.parseInt(theirs[i]) : 0);
								}
								if (cmp < 0) {
									showUpdateDialog();
								}

							}

						} catch (JSONException e) {

							Log.e("hck", "" + e.toString());

						}

					} catch (Exception e) {
						Log.e("hck", "" + e.toString());
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());

				}

				@Override
				public void onFinish() {
					super.onFinish();
					DismissLoadingDialog();
				}

			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Tabs 0 to 2 switch directly; tab 3 switches only when logged in and otherwise opens login
	 * without changing curtab. Any other index is ignored.
	 */
	public void onTabItemClicked(int tab) {

		if (tab == 0) {
			curtab = tab;
			switchContent("BankuaiFragment");

		} else if (tab == 1) {
			curtab = tab;
			switchContent("AssessmentlistFragment");

		} else if (tab == 2) {
			curtab = tab;
			switchContent("GiftlistFragment");

		} else if (tab == 3) {
			if (SystemSetting.loginStatus.equals("login")) {
				curtab = tab;
				switchContent("MyspaceFragment");

			} else {
				openLoginActivity("tabbar");
			}
		}

	}
	
	/**
	 * Maps a fragment tag back to its tab index; an empty or unknown tag selects nothing.
	 */
	public void switchTab(String fragmentTag){
		if ("BankuaiFragment".equals(fragmentTag)) {
			mTabWidget.setSelectedTab(0);

		} else if ("AssessmentlistFragment".equals(fragmentTag)) {
			mTabWidget.setSelectedTab(1);

		} else if ("GiftlistFragment".equals(fragmentTag)) {
			mTabWidget.setSelectedTab(2);

		} else if ("MyspaceFragment".equals(fragmentTag)) {
			if (SystemSetting.loginStatus.equals("login")) {
				mTabWidget.setSelectedTab(3);
			} else {
				openLoginActivity("tabbar");
			}
		

		}
	}

	/**
	 * Shows the fragment for a tag in the tab container. Trace: "" to Bankuai adds it; Bankuai to
	 * Giftlist hides Bankuai and adds Giftlist; Giftlist to Bankuai finds Bankuai added, so it
	 * just hides Giftlist and shows Bankuai.
	 */
	public void switchContent(String fragmentTag) {
		FragmentManager fm = this.getSupportFragmentManager();
		// An earlier switch may not be committed yet (tab 0, then the myspace extra, in onCreate);
		// its fragment has to be in the manager before it can be hidden.
		fm.executePendingTransactions();
		FragmentTransaction transaction = fm.beginTransaction();

		// Switching to the fragment already shown does nothing, so repeated clicks on one tab
		// commit no transaction.
		if (!curFragmentTag.equals(fragmentTag)) {

			if ("".equals(curFragmentTag)) {
				 
				transaction.add(R.id.tabbar_fragment_content,
						getCurFragment(fragmentTag), fragmentTag);

			} else {
				// Looking up by tag first reuses fragments the manager restored after recreation,
				// even though the cached fields are null then.
				if (fm.findFragmentByTag(fragmentTag) != null
						&& fm.findFragmentByTag(fragmentTag).isAdded()) {
					transaction.hide(fm.findFragmentByTag(curFragmentTag))
							.show(fm.findFragmentByTag(fragmentTag));

				} else {

					transaction
							.hide(fm.findFragmentByTag(curFragmentTag))
							.add(R.id.tabbar_fragment_content,
									getCurFragment(fragmentTag), fragmentTag);
				}
			}

			transaction.commit();
			// Recorded after commit so the next switch knows which fragment to hide.
			curFragmentTag = fragmentTag;

		}

	}

}
