/*
 * Builds the review-ranking screen: a title bar, a header with an ad pager and a two-tab widget,
 * and a pull-to-refresh list that loads pages from the "news/top" endpoint. Tab 0 asks for type
 * "ZX" and tab 1 for "ZR". The scroll listener, onRefresh and tab clicks each adjust the shared
 * fields page, refreshFlag, hasMore and queryType, then call requestAssessmentData, whose HTTP
 * callbacks write back into jsonArray, page, hasMore and isloading. Ads come from a separate
 * request and rotate every 3000 ms through ImageHandler messages with what 1, which stop when the
 * view is destroyed.
 */
package com.jalsaren.banma.index;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.jalsaren.android.widget.ADpageView;
import com.jalsaren.android.widget.MyListFragmentWithTitleBar;
import com.jalsaren.android.widget.MyTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.AssessmentListAdapter;
import com.jalsaren.android.widget.list.PullToRefreshListView;
import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.android.widget.list.TuijianListAdapter;
import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.JSONArrayUtil;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentFragment extends MyListFragmentWithTitleBar
		implements PullToRefreshListView.OnPinnedViewScrollListener, PullToRefreshView.OnRefreshListener,
		MyTabWidget.TabWidgetClickDelegate {

	/**
	 * Holds the fragment only through a WeakReference, so a queued delayed message does not keep
	 * it reachable; ImageHandler drops messages once the fragment is gone.
	 */
	private ImageHandler handler = new ImageHandler(
			new WeakReference<android.support.v4.app.Fragment>(this));

	View rootView;
	View header;
	PullToRefreshListView mListView;
	AssessmentListAdapter assessmentAdapter;
	TuijianListAdapter tuijianAdapter;
	ADpageView adpageview;
	JSONArray tuijianArray;
	MyTabWidget tabWidget;
	int listLen = 10;
	/**
	 * Selected tab index: 0 maps to "ZX" and 1 to "ZR" in onRefresh and onTabWidgetClicked.
	 */
	int curtab = 0;

	BankuaiListFragment bankuailistFragment;

	JSONArray jsonArray;
	/**
	 * One-based page of the current list: the scroll listener raises it, refresh and tab switches
	 * reset it to 1, and failed later pages roll it back.
	 */
	int page = 1;
	String queryType = "ZX";

	JSONArray adArray = new JSONArray();
	long exitTime = 0;

	String mycommonCode = "";
	ArrayList<String[]> quotas = new ArrayList<String[]>();

	ArrayList<String[]> quotas2 = new ArrayList<String[]>();
	boolean fundok = false;
	boolean commok = false;
	/**
	 * While false and jsonArray is set, requestAssessmentData only rebinds the adapter; the scroll
	 * listener, onRefresh and tab switches set it to force a network request.
	 */
	boolean refreshFlag = false;

	PullToRefreshView mPullToRefreshView;
	boolean isOnBottom = false;
	/**
	 * Cleared by an empty later page and set again by refresh or tab switch; the scroll listener
	 * loads nothing while it is false.
	 */
	boolean hasMore = true;
	/**
	 * True from sending a list request until its onFinish, so repeated onScroll calls at the
	 * bottom do not advance page twice.
	 */
	boolean isloading = false;
	public int[] title_position = new int[2];

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_listviewwithtitlebar,
				container, false);
		title = (TitleBar) rootView.findViewById(R.id.layout_title_bar);
		title.post(new Runnable() {
			@Override
			public void run() {
				// Deferred with post so the location is read once the bar is attached and laid out
				// rather than during inflation.
				title.getLocationInWindow(title_position);
			}
		});
		title.showHomeTitleBarWithText("评测排行榜",null);
		header = minflater.inflate(R.layout.layout_assessment_header, null,
				false);

		adpageview = (ADpageView) header.findViewById(R.id.index_ad);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adpageview.getLayoutParams();
		// The header is not yet laid out, so changing the params object in place takes effect at
		// the first layout.
		lp.height = SystemSetting.ad_height;

		mPullToRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);

		tabWidget = (MyTabWidget) header.findViewById(R.id.luntan_tabbar);
		tabWidget.delegate = this;
		mPinnedView = (MyTabWidget) rootView.findViewById(R.id.pinned_tabbar);
		mPinnedView.initUI(R.array.assessmenttab);
		mPinnedView.delegate = this;
		// The tag lets onTabWidgetClicked tell a click on this pinned copy from one on the header
		// tab widget.
		mPinnedView.setTag("pinnedview");
		mListView = (PullToRefreshListView) rootView
				.findViewById(R.id.commonlist);
		mListView.addHeaderView(header);
		mListView.setmPinnedView(tabWidget);
		mListView.removeFooterView();

		// Pauses image loading during scrolls and flings, and forwards scroll events to the
		// listener below.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true,
				new android.widget.AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// load the next page once the end of the list is visible
						if (firstVisibleItem + visibleItemCount == totalItemCount
								&& hasMore && !isloading) {
							// Example: firstVisibleItem 5 plus visibleItemCount 6 equals
							// totalItemCount 11, so page goes from 1 to 2; refreshFlag forces the
							// network path and the cache is skipped because page is not 1.
							isOnBottom = true;
							refreshFlag = true;
							page += 1;
							mListView.setLoading();
							requestAssessmentData(queryType);
						} else {
							isOnBottom = false;
						}
					}
				}));

		assessmentAdapter = new AssessmentListAdapter(getActivity());
		mListView.setAdapter(assessmentAdapter);
		mPinnedViewPosition = new int[2];
		mPinnedView.post(new Runnable() {

			@Override
			public void run() {
				// Stays {0, 0} until this runs, so until then onPinnedViewScroll shows the pinned
				// copy only for a target at y 0 or above.
				mPinnedView.getLocationOnScreen(mPinnedViewPosition);

			}
		});

		mListView.setOnPinnedViewScrollListener(this);

		requestADData();
		// Instance fields outlive the view, so on a later onCreateView a kept jsonArray with
		// refreshFlag false is only rebound to the new adapter.
		requestAssessmentData(queryType);
		return rootView;
	}

	protected void requestADData() {
		String url = SystemSetting.BANMA_URL + "getAds";
		JSONObject params = new JSONObject();
		try {
			// The pager is loaded with the returned "ads" array; a failure is only logged and
			// leaves the pager as it was.
			params.put("pid", 1 + 160);
			params.put("num", "5");
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("hck", "onSuccess ");
					try {
						adArray = response.getJSONArray("ads");
						// A missing "ads" key makes getJSONArray throw a JSONException, which is
						// swallowed, leaving the pager unchanged.
						if (adArray != null) {

							adpageview.removeAllViews();
							adpageview.handler = handler;
							adpageview.initData(adArray);
							adpageview.initUI();
							adpageview.initPoint();
							adpageview.refreshDrawableState();
							adpageview.playAD();
							// Each success queues another tick; when one fires, ImageHandler
							// removes any other pending what 1, so duplicates collapse into a
							// single loop.
							handler.sendEmptyMessageDelayed(1, 3000);

						}

					} catch (JSONException e) {

					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				}

			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page 1 with refreshFlag set makes requestAssessmentData show the cached page for the current
	 * tab first, then fetch it again.
	 */
	public void onRefresh() {
		refreshFlag = true;
		page = 1;
		hasMore = true;
		if (curtab == 0) {
			queryType = "ZX";
			requestAssessmentData(queryType);
		} else {
			queryType = "ZR";
			requestAssessmentData(queryType);
		}
	}

	@Override
	public void onTabWidgetClicked(View view, int tab) {
		// The header widget is set in both branches; the pinned copy is set only when the click
		// came from the header.
		if ("pinnedview".equals(view.getTag())) {
			tabWidget.setSelectedTab(tab, true);
		} else {
			mPinnedView.setSelectedTab(tab, true);
			tabWidget.setSelectedTab(tab, true);
		}

		// Both widgets are synced before this check, so clicking the current tab changes the
		// selection state but sends no request.
		if (curtab == tab)
			return;
		curtab = tab;
		page = 1;
		hasMore = true;
		// jsonArray is not cleared, so without a cached page the old tab's rows stay visible until
		// the new reply arrives; a tab other than 0 or 1 changes curtab and page but requests
		// nothing.
		switch (tab) {
		case 0:
			queryType = "ZX";
			refreshFlag = true;
			requestAssessmentData(queryType);
			break;
		case 1:
			queryType = "ZR";
			refreshFlag = true;
			requestAssessmentData(queryType);
			break;
		default:
			break;
		}
	}

	/**
	 * Rebinds existing data unless a refresh is requested. Otherwise, for page 1, the cached copy
	 * under "assessment_" + type is shown first, then the network request is sent. type and page
	 * are fixed when the request is sent.
	 */
	protected void requestAssessmentData(String newtype) {
		if (jsonArray != null && !refreshFlag) {
			setAssessmentlist();
		} else {
			String jsonObjStr = db.queryCache("assessment_" + newtype);
			// The cache is used only for page 1, so a cached first page never replaces a list that
			// already has later pages appended.
			if (page == 1 && !"".equals(jsonObjStr)) {
				try {
					jsonArray = new JSONObject(jsonObjStr)
							.getJSONArray("dataList");
					setAssessmentlist();
				} catch (JSONException e) {
					// A cache parse failure is only logged; the network request below is still
					// sent.
					e.printStackTrace();
				}
			}
			dialog.show();
			isloading = true;
			final String type = newtype;
			final int reqPage = page;
			String url = SystemSetting.BANMA_URL + "news/top";
			JSONObject params = new JSONObject();
			try {
				params.put("flag", type);
				params.put("page", String.valueOf(page));
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.i("banma", params.toString());
			try {
				HttpUtil.post(context, url, params,
						new JsonHttpResponseHandler() {

							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								Log.e("hck", " onFailure" + throwable.toString());
								// Example: scrolling made page 3 and that request fails, so page
								// drops to 2 and the next scroll asks for 3 again; if a refresh
								// reset page to 1 meanwhile, nothing changes.
								if (page == reqPage && page > 1) {
									page--;
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
								if (mPullToRefreshView
										.getPullToRefreshViewState() == 2) {
									mPullToRefreshView.completeRefresh();
								}
								// the next onCreateView rebinds the list instead of fetching this page again
								refreshFlag = false;
								// onFinish runs after both success and failure, so the dialog
								// always closes and scroll loading is re-enabled.
								dialog.dismiss();
								isloading = false;
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response) {
								// page went back to 1 after this page was asked for: its reply is dropped
								if (reqPage != page) {
									return;
								}
								Log.i("hck", "onSuccess ");
								try {

									Log.i("banma", response.toString());
									// A non-zero resultCode on a later page rolls page back as a
									// failure does; a JSONException here is only logged, and page
									// stays as it was.
									int rcode = response.getInt("resultCode");
									if (rcode == 0) {
										// Page 1 replaces the list and rewrites the cache, while
										// later pages are appended. An empty later page sets
										// hasMore to false, which stops scroll loading until a
										// refresh or a tab switch.
										if (page == 1) {
											// The whole response is cached, which is why the cache
											// read above takes "dataList" out of it.
											db.updateCache("assessment_" + type,
													response.toString());
											jsonArray = response
													.getJSONArray("dataList");
										} else {
											if (response
													.getJSONArray("dataList")
													.length() == 0) {
												hasMore = false;
												mListView.setNoMoreData(true);
											} else {
												JSONArray temp2 = response
														.getJSONArray("dataList");
												Log.i("banma",
														"len" + temp2.length());
												jsonArray = JSONArrayUtil
														.joinJSONArray(
																jsonArray,
																temp2);
											}

										}
										// Reached for page 1 and for both branches of later pages.
										setAssessmentlist();
									} else if (page == reqPage && page > 1) {
										page--;
									}

								} catch (JSONException e2) {
									Log.e("hck", e2.toString());
								} catch (Exception e) {
									Log.e("hck", e.toString());
								}
							}

						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// ends the ad loop; the next onCreateView requests the ads and starts it again
		handler.removeMessages(1);
	}

	public void setAssessmentlist() {
		// Used both for the cached copy and for network replies; the adapter always gets the
		// current jsonArray.
		assessmentAdapter.setJsonArray(jsonArray);
		assessmentAdapter.notifyDataSetChanged();
	}

	private MyTabWidget mPinnedView;
	private int[] mPinnedViewPosition;

	/**
	 * Example: with the pinned copy at y 200, a target at y 150 shows it and one at y 300 hides
	 * it; the visibility checks skip redundant setVisibility calls.
	 */
	@Override
	public void onPinnedViewScroll(int[] targetViewPosition,
			AbsListView viewCurrentVisible, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mPinnedViewPosition[1] >= targetViewPosition[1]) {
			if (mPinnedView.getVisibility() == View.INVISIBLE)
				mPinnedView.setVisibility(View.VISIBLE);
		} else {
			if (mPinnedView.getVisibility() == View.VISIBLE)
				mPinnedView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Drives the ad rotation for the fragment it weakly references, doing nothing once that
	 * fragment has been collected.
	 */
	public static class ImageHandler extends Handler {
		private WeakReference<android.support.v4.app.Fragment> weakReference;

		public ImageHandler(WeakReference<android.support.v4.app.Fragment> wk) {
			this.weakReference = wk;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AssessmentFragment fragment = (AssessmentFragment) weakReference
					.get();
			if (fragment != null) {
				// Any incoming message first clears the pending what 1, so at most one rotation
				// tick is queued; a message other than 1 or 3 therefore stops the rotation.
				if (fragment.handler.hasMessages(1)) {
					fragment.handler.removeMessages(1);
				}
				switch (msg.what) {
				case 1:
					fragment.adpageview.playAD();
					fragment.handler.sendEmptyMessageDelayed(1, 3000);
					break;
				// Restarts the 3000 ms wait without advancing the pager.
				case 3:
					fragment.handler.sendEmptyMessageDelayed(1, 3000);
					break;
				}
			}

		}

	}
}
