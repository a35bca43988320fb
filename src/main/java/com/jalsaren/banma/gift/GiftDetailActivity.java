/*
 * Shows one gift package's details, loaded by the mallID extra, and lets the user claim it or take
 * a free code. onCreate binds the views and calls requestData. Its reply fills the header, the
 * HTML description and the recommended rows, stores salesID for claiming and hands the claim
 * history to GifthislistAdapter. sale and taohao post to the same sales endpoint and report the
 * result in a tip dialog. Each request shows a loading dialog that its onFinish dismisses, and the
 * info and history buttons switch between the WebView and the ListView.
 */
package com.jalsaren.banma.gift;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.ScreenSizeTool;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftDetailActivity extends SwipeBackBaseActivityWithTitleBar {
	ImageView detail_img;
	TextView detail_name, detail_status, detail_price, detail_mount, detail_date, detail_salemode, detail_freemount,
			detail_coinName,detail_dj;
	LinearLayout detail_recommendlist;
	WebView detail_des;
	ListView detail_hislist;
	Button tao_btn, buy_btn;
	int listLen = 10;
	/**
	 * Claim history from the detail reply's passSales field. It is null until a reply arrives, and
	 * the adapter counts null as empty.
	 */
	JSONArray hisArray;

	GifthislistAdapter hisAdapter;

	int curtab = 0;
	/**
	 * Id of the package shown. The detail request and both sales requests send it as mallId.
	 */
	String mallID = "";
	/**
	 * Starts empty and gates the claim button in onClick.
	 */
	String salesID = "";
	/**
	 * Icon options: cached in memory and on disk, corners rounded with a 20 pixel radius, decoded
	 * as RGB_565 so each pixel takes two bytes instead of four.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(20)).bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mallID = getIntent().getStringExtra("mallID");
		setContentView(R.layout.activity_giftdetail);
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		// The back icon closes the screen through the base class's scrollToFinishActivity.
		title.showCommonTitleBar("礼包中心", R.drawable.back, new View.OnClickListener() {
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);
		detail_img = (ImageView) findViewById(R.id.cell_gift_icon);
		detail_name = (TextView) findViewById(R.id.cell_gift_title);
		detail_status = (TextView) findViewById(R.id.cell_gift_status);
		detail_price = (TextView) findViewById(R.id.cell_gift_price);
		detail_mount = (TextView) findViewById(R.id.cell_gift_mount);
		detail_freemount = (TextView) findViewById(R.id.cell_gift_freemount);

		detail_date = (TextView) findViewById(R.id.cell_gift_date);
		detail_salemode = (TextView) findViewById(R.id.cell_gift_lable1);
		detail_coinName = (TextView) findViewById(R.id.cell_gift_lable2);
		detail_recommendlist = (LinearLayout) findViewById(R.id.giftdetail_recommondlist);
		detail_des = (WebView) findViewById(R.id.giftdetail_webview);
		detail_hislist = (ListView) findViewById(R.id.giftdetail_hislist);
		detail_dj = (TextView) findViewById(R.id.cell_gift_dj);
		tao_btn = (Button) findViewById(R.id.giftdetail_find);
		buy_btn = (Button) findViewById(R.id.giftdetail_buy);
		// Called after every view is found, because the reply writes into them.
		requestData(mallID);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending requests once the screen is finishing.
		HttpUtil.cancel();
	}

	/**
	 * Dispatches by view id. Ids not listed here do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.giftdetail_buy:
			// Buying and finding both need loginStatus "login". Otherwise the login screen opens
			// for a result under LOGINACTIVITYCODE. Buying waits for the detail's salesID.
			if ("login".equals(SystemSetting.loginStatus)) {
				if (!"".equals(salesID)) {
					sale(mallID, salesID);
				}
			} else {
				openLoginActivity("");
			}
			break;
		case R.id.giftdetail_find:
			if ("login".equals(SystemSetting.loginStatus)) {
				taohao(mallID);
			} else {
				openLoginActivity("");
			}
			break;
		// Info view: shows the HTML description and hides the history list.
		case R.id.giftdetail_info:
			detail_hislist.setVisibility(View.GONE);
			detail_des.setVisibility(View.VISIBLE);

			break;
		case R.id.giftdetail_his:
			// The adapter is built once and takes hisArray as it is at that moment. If that
			// happens before the detail load, the detail reply hands it the history. Later opens
			// only switch visibility.
			if (hisAdapter == null) {
				setHislist();
			}
			detail_des.setVisibility(View.GONE);
			detail_hislist.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void openLoginActivity(String from) {
		// Opens login through an action string rather than a class, passing the caller's from tag
		// and type "login".
		Intent login = new Intent("com.jalsaren.banma.login.LoginActivity");
		login.putExtra("from", from);
		login.putExtra("type", "login");
		startActivityForResult(login, SystemSetting.LOGINACTIVITYCODE);
	}

	/**
	 * Claims the package. It posts mallId, salesId and paiCoinNum "0" with the session token and
	 * device id to mall/sales. A resultCode of 0 shows the server's msg, and any other code shows
	 * a fixed failure text. A network failure is only logged.
	 */
	protected void sale(String mallid, String salesId) {
		showLoadingDialog("");
		String url = SystemSetting.BANMA_URL + "mall/sales";
		JSONObject params = new JSONObject();
		try {
			params.put("mallId", mallid);
			params.put("salesId", salesId);
			params.put("paiCoinNum", "0");
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
					DismissLoadingDialog();
				}

				public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					try {
						try {
							Log.i("banma", jsonObj.toString());
							int resultCode = jsonObj.getInt("resultCode");
							if (resultCode == 0) {
								showTipDialog("恭喜您领取成功", jsonObj.getString("msg"));
							} else {
								showTipDialog("领取失败", "领取失败");
							}

						} catch (JSONException e) {
							Log.e("hck", e.toString());
						}

					} catch (Exception e) {
						Log.e("hck", e.toString());

					}
				};
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the same mall/sales endpoint as sale, but sends no salesId or paiCoinNum. The reply
	 * is handled the same way, and only the dialog titles differ.
	 */
	protected void taohao(String mallid) {
		showLoadingDialog("");
		String url = SystemSetting.BANMA_URL + "mall/sales";
		JSONObject params = new JSONObject();
		try {
			params.put("mallId", mallid);
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
					DismissLoadingDialog();
				}

				public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					try {
						try {
							Log.i("banma", jsonObj.toString());
							int resultCode = jsonObj.getInt("resultCode");
							if (resultCode == 0) {
								showTipDialog("恭喜您淘号成功", jsonObj.getString("msg"));
							} else {
								showTipDialog("淘号失败", "淘号失败");
							}

						} catch (JSONException e) {
							Log.e("hck", e.toString());
						}

					} catch (Exception e) {
						Log.e("hck", e.toString());

					}
				};
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 说明： 获得礼包详情
	 * 
	 * @param mallid
	 */
	protected void requestData(String mallid) {
		// Sends no token, so the detail loads whether or not the user is logged in.
		showLoadingDialog("");
		String url = SystemSetting.BANMA_URL + "mall/detail";
		JSONObject params = new JSONObject();
		try {
			params.put("mallId", mallid);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
					DismissLoadingDialog();
				}

				public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					try {
						try {
							Log.i("banma", jsonObj.toString());
							// A missing resultCode throws here and is caught below, so the screen
							// keeps its layout defaults.
							int resultCode = jsonObj.getInt("resultCode");
							if (resultCode == 0) {
								// salesID is only set here. Pressing buy before this succeeds
								// does nothing.
								salesID = jsonObj.getString("salesID");
								// Any isTao value other than "1" makes the find button
								// unclickable.
								if (!"1".equals(jsonObj.getString("isTao"))) {
									tao_btn.setClickable(false);
								}
								// The claim label joins price and currency. For example curCoin
								// "50" and coinName "coins" give 领取（50coins).
								buy_btn.setText("领取（" + jsonObj.getString("curCoin") + jsonObj.getString("coinName") + ")");
								tao_btn.setText("淘号（免费）");
								// The icon URL is trimmed before loading, so surrounding spaces
								// are not passed to the image loader.
								ImageLoader.getInstance().displayImage(jsonObj.getString("icon").trim(), detail_img, options);
								detail_name.setText(jsonObj.getString("title"));
								detail_status.setText(jsonObj.getString("salesStatus"));
								detail_salemode.setText(jsonObj.getString("salesMode"));
								detail_price.setText(jsonObj.getString("curCoin"));
								detail_coinName.setText(jsonObj.getString("coinName"));
								detail_freemount.setText(jsonObj.getString("freeNumber"));
								// Together with the free count this reads as "free/total". For
								// example freeNumber "12" and totalNumber "100" show as 12 and
								// /100.
								detail_mount.setText("/" + jsonObj.getString("totalNumber"));
								detail_date.setText(jsonObj.getString("effectTime"));
								// Only the value "1" shows the exclusive label. Other values leave
								// its visibility unchanged.
								if ("1".equals(jsonObj.getString("exclusive"))) {
									detail_dj.setVisibility(View.VISIBLE);
								}
								detail_des.getSettings().setDefaultTextEncodingName("UTF-8");

								hisArray = jsonObj.getJSONArray("passSales");
								// The history is rebound here only if the history tab was opened
								// before the reply. Otherwise the first history tap builds the
								// adapter from this array.
								if (hisAdapter != null) {
									setHislist();
								}
								// The description HTML is rendered from the string with no base
								// URL, decoded as UTF-8.
								detail_des.loadDataWithBaseURL(null, jsonObj.getString("mallDesc"), "text/html", "UTF-8", null);
								setRecommendlist(jsonObj.getJSONArray("recommentMall"));
							}
						} catch (JSONException e) {
							// A missing key stops the fill at that field. Fields set before it
							// keep their new values, and later ones keep their old text.
							Log.e("hck", e.toString());
						}

					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				};
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the recommendation rows, one inflated row per entry. An empty array returns early
	 * and leaves any previous rows in place.
	 */
	public void setRecommendlist(JSONArray recommendArray) {

		if (recommendArray.length() > 0) {
			detail_recommendlist.removeAllViews();
			for (int i = 0; i < recommendArray.length(); i++) {
				try {
					JSONObject tempobj = recommendArray.getJSONObject(i);
					View recommendGiftView = minflater.inflate(R.layout.layout_recommendgift, null, false);
					TextView recommendGifttitle = (TextView) recommendGiftView.findViewById(R.id.gift_recommend_title);
					recommendGifttitle.setText(tempobj.getString("title"));
					// The row keeps its own mallID as its tag, so the shared click logic knows
					// which package to open.
					recommendGiftView.setTag(tempobj.getString("mallID"));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.weight = 1.0f;
					// A 3 dp gap above and below each row, converted to pixels for the current
					// screen density.
					lp.topMargin = ScreenSizeTool.convertDpToPixels(3, context);
					lp.bottomMargin = ScreenSizeTool.convertDpToPixels(3, context);
					recommendGiftView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String tempmallid = (String) v.getTag();
							// Opens another instance of this screen for the tapped package. Each
							// tap stacks a new screen over this one.
							Intent giftDetail = new Intent(context, GiftDetailActivity.class);
							giftDetail.putExtra("mallID", tempmallid);
							context.startActivity(giftDetail);
						}
					});
					detail_recommendlist.addView(recommendGiftView, lp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Creates the adapter at most once, then gives it the current hisArray and sets it on the list
	 * again, so the list reads the new count.
	 */
	public void setHislist() {

		if (hisAdapter == null) {
			hisAdapter = new GifthislistAdapter(context);
		}
		hisAdapter.setJsonArray(hisArray);
		detail_hislist.setAdapter(hisAdapter);
	}

	/**
	 * Lists claim history from the JSONArray passed to setJsonArray. Each row shows username,
	 * scheduling and coinNumber.
	 */
	class GifthislistAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		JSONArray subArray;
		LinearLayout.LayoutParams lp;

		public GifthislistAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setJsonArray(JSONArray jsonArray) {
			// Keeps the array reference as given, so the rows follow whatever array was last set.
			subArray = jsonArray;
		}

		@Override
		public int getCount() {
			// history may not be loaded yet
			return subArray == null ? 0 : subArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				// getJSONObject throws if the index is out of range or the entry is not an object.
				// In that case null is returned.
				object = subArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;

			// A recycled view without a holder tag is inflated afresh instead of reused.
			if ((convertView == null) || (convertView.getTag() == null)) {

				convertView = inflater.inflate(R.layout.cell_gifthislist, null);
				viewHolder = new ViewHolder();

				viewHolder.gifthis_name = (TextView) convertView.findViewById(R.id.cell_gifthislist_name);
				viewHolder.gifthis_time = (TextView) convertView.findViewById(R.id.cell_gifthislist_time);
				viewHolder.gifthis_coins = (TextView) convertView.findViewById(R.id.cell_gifthislist_coins);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			try {
				// If this entry fails to parse, a recycled row keeps the text from its previous
				// position.
				JSONObject temp = subArray.getJSONObject(position);

				viewHolder.gifthis_name.setText(temp.getString("username"));
				viewHolder.gifthis_time.setText(temp.getString("scheduling"));
				viewHolder.gifthis_coins.setText(temp.getString("coinNumber"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Holds a row's three text views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			public TextView gifthis_name;
			public TextView gifthis_time;
			public TextView gifthis_coins;

		}

	}
}
