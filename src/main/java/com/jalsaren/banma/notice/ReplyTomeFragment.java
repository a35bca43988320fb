/*
 * Lists threads from the home/pmThread endpoint page by page, caching the page 1 reply per user id
 * and appending later pages as the list reaches its bottom. The initial call in onCreateView and
 * the pull-to-refresh callback both reset page to 1 before calling requestlistData, while the
 * scroll listener raises page first. requestlistData then shows any cache and posts the request,
 * and its handlers merge the threadList array into jsonArray and rebind through setlistContent.
 * The handlers also adjust page, hasMore, isloading and refreshFlag, which the next scroll event
 * reads.
 */
package com.jalsaren.banma.notice;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.NoticeReplyTomeListAdapter;
import com.jalsaren.android.widget.list.PullToRefreshListView;
import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.JSONArrayUtil;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyTomeFragment extends MyListFragment implements
		PullToRefreshListView.OnPinnedViewScrollListener,
		PullToRefreshView.OnRefreshListener {
	NoticeReplyTomeListAdapter listAdapter;

	View rootView;

	int listLen = 10;
	int page = 1;
	/**
	 * Every item shown. A page 1 reply replaces it, later pages are joined after its existing
	 * items, and the adapter receives this array.
	 */
	JSONArray jsonArray = new JSONArray();
	private int[] mPinnedViewPosition;
	private View mPinnedView;
	long exitTime = 0;

	PullToRefreshView mPullToRefreshView;
	PullToRefreshListView mListView;

	boolean refreshFlag = false;

	boolean isOnBottom = false;
	/**
	 * Set false when a page after the first comes back empty, which stops bottom loads. Only
	 * onRefresh or a new onCreateView sets it true again.
	 */
	boolean hasMore = true;
	boolean isloading = false;

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = new DBhelper(getActivity());
		rootView = mInflater
				.inflate(R.layout.layout_listview, container, false);

		mPullToRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		mListView = (PullToRefreshListView) rootView
				.findViewById(R.id.commonlist);

		listAdapter = new NoticeReplyTomeListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {

				// 判断是否滚到底部
				if ((firstVisibleItem + visibleItemCount == totalItemCount)
						&& hasMore && !isloading) {
					isOnBottom = true;
					refreshFlag = true;
					// Raised before the request, so page already names the page being asked for
					// when reqPage is captured.
					page++;
					mListView.setLoading();
					requestlistData();
				} else {
					isOnBottom = false;
				}
			}

		});
		// Start over from page 1 whenever the view is built. Because requestlistData sets
		// isloading when it posts, scroll events during this first load start nothing more.
		page = 1;
		isOnBottom = false;
		hasMore = true;
		isloading = false;
		requestlistData();
		return rootView;
	}

	@Override
	public void onRefresh() {
		refreshFlag = true;
		page = 1;
		hasMore = true;
		requestlistData();
	}

	protected void requestlistData() {
		// Rebinds kept items without a request, e.g. when the view is built again after an earlier
		// load and no refresh is pending.
		if (jsonArray.length() != 0 && !refreshFlag) {
			setlistContent();
		} else {
			String jsonObjStr = db.queryCache("notice_replytome"
					+ SystemSetting.userid);
			if (page == 1 && !"".equals(jsonObjStr)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonObjStr);
					jsonArray = jsonObject.getJSONArray("threadList");
					setlistContent();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			isloading = true;
			String url = SystemSetting.BANMA_URL + "home/pmThread";
			JSONObject params = new JSONObject();
			try {
				params.put("token", SystemSetting.token);
				params.put("page", String.valueOf(page));
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i("banma", "page=" + page);
			// a pull to refresh may set page back to 1 before this reply comes
			final int reqPage = page;
			try {
				HttpUtil.post(context, url, params,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] heads,
									JSONObject jsonObject) {
								// page went back to 1 after this page was asked for: its reply is dropped
								if (reqPage != page) {
									return;
								}
								Log.i("hck", "onSuccess ");
								try {
									try {
										Log.i("banma", jsonObject.toString());
										int resultCode = jsonObject
												.getInt("resultCode");
										// Any nonzero resultCode discards the response; the list
										// and cache stay unchanged and a later page is asked
										// for again.
										if (resultCode == 0) {
											if (page == 1) {
												db.updateCache(
														"notice_replytome"
																+ SystemSetting.userid,
														jsonObject.toString());
												jsonArray = jsonObject
														.getJSONArray("threadList");
											} else {
												// An empty later page marks the end: hasMore goes
												// false, and page keeps the number that came back
												// empty.
												if (jsonObject
														.getJSONArray(
																"threadList")
														.length() == 0) {
													hasMore = false;
													mListView
															.setNoMoreData(true);
												} else {
													jsonArray = JSONArrayUtil.joinJSONArray(
															jsonArray,
															jsonObject
																	.getJSONArray("threadList"));
												}
											}
											setlistContent();
										} else if (page == reqPage && page > 1) {
											page--;
										}
									} catch (JSONException e) {
										// A reply lacking resultCode or threadList is only logged.
										// Unlike the nonzero resultCode case, page is not stepped
										// back here.
										Log.e("hck", e.toString());
									}
								} catch (Exception e) {
									Log.e("hck", e.toString());
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								Log.e("hck", " onFailure"
										+ throwable.toString());
								// the failed page is asked for again at the next bottom load
								if (page == reqPage && page > 1) {
									page--;
								}
							}

							@Override
							public void onFinish() {
								// The library runs this after onSuccess or onFailure, including
								// replies dropped by the reqPage check, so isloading is cleared
								// however a posted request ends.
								super.onFinish();
								if (mPullToRefreshView
										.getPullToRefreshViewState() == 2) {
									mPullToRefreshView.completeRefresh();
									refreshFlag = false;
								}
								mListView.setLoadMoreComplete();
								isloading = false;
							}
						});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives the adapter the current jsonArray and redraws; both the cache path and successful
	 * replies end here.
	 */
	public void setlistContent() {
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPinnedViewScroll(int[] position, AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only the second element of each position is compared. The pinned view turns visible when
		// the stored value is at least the given one, and invisible otherwise; it is changed only
		// from the opposite state.
		if (mPinnedViewPosition[1] >= position[1]) {
			if (mPinnedView.getVisibility() == View.INVISIBLE) {
				mPinnedView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mPinnedView.getVisibility() == View.VISIBLE) {
				mPinnedView.setVisibility(View.INVISIBLE);
			}
		}
	}

}
