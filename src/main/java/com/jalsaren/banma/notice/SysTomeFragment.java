/*
 * Pages through the home/pmSystem endpoint into a list, showing the current user's cached first
 * page while a fresh one loads and fetching the next page each time the last row comes into view.
 * Control runs from onCreateView, onRefresh or the scroll listener into requestlistData, then
 * through the asynchronous onSuccess, onFailure and onFinish handlers, which rewrite jsonArray and
 * the loading flags. The callers set page before each request, and the handlers compare it with
 * the page they asked for to decide whether a reply still applies.
 */
package com.jalsaren.banma.notice;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.NoticeSysTomeListAdapter;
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

public class SysTomeFragment extends MyListFragment implements
		PullToRefreshListView.OnPinnedViewScrollListener,
		PullToRefreshView.OnRefreshListener {
	NoticeSysTomeListAdapter listAdapter;

	View rootView;

	int listLen = 10;
	/**
	 * Page number in the request. It starts at 1 and goes from 1 to 2 on a bottom load, then back
	 * to 1 if page 2 fails, so the next bottom load asks for 2 again.
	 */
	int page = 1;
	JSONArray jsonArray = new JSONArray();
	private int[] mPinnedViewPosition;
	private View mPinnedView;
	long exitTime = 0;

	PullToRefreshView mPullToRefreshView;
	PullToRefreshListView mListView;

	/**
	 * Forces requestlistData to fetch even when jsonArray already has items. Refreshes and bottom
	 * loads raise it, and only onFinish lowers it, while the pull view reports state 2.
	 */
	boolean refreshFlag = false;

	boolean isOnBottom = false;
	boolean hasMore = true;
	/**
	 * Keeps the scroll listener from starting another load while a request posted by
	 * requestlistData is still open.
	 */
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

		listAdapter = new NoticeSysTomeListAdapter(getActivity());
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
					page++;
					mListView.setLoading();
					requestlistData();
				} else {
					isOnBottom = false;
				}
			}

		});
		page = 1;
		isOnBottom = false;
		hasMore = true;
		isloading = false;
		requestlistData();
		return rootView;
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 and allows more pages again; the page 1 reply will replace the whole
		// list.
		refreshFlag = true;
		page = 1;
		hasMore = true;
		requestlistData();
	}

	protected void requestlistData() {
		if (jsonArray.length() != 0 && !refreshFlag) {
			setlistContent();
		} else {
			String jsonObjStr = db.queryCache("notice_systome"
					+ SystemSetting.userid);
			// Only page 1 uses the cache: its items appear at once, and the network reply replaces
			// them later. Bottom loads skip it.
			if (page == 1 && !"".equals(jsonObjStr)) {
				try {
					JSONObject jsonObject = new JSONObject(jsonObjStr);
					jsonArray = jsonObject.getJSONArray("systemList");
					setlistContent();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			isloading = true;
			String url = SystemSetting.BANMA_URL + "home/pmSystem";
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
										// A nonzero resultCode changes neither the list nor the
										// cache; a later page is asked for again.
										if (resultCode == 0) {
											// A page 1 reply is written to the cache in full and
											// replaces jsonArray; later pages are joined after the
											// items already held.
											if (page == 1) {
												db.updateCache(
														"notice_systome"
																+ SystemSetting.userid,
														jsonObject.toString());
												jsonArray = jsonObject
														.getJSONArray("systemList");
											} else {
												if (jsonObject
														.getJSONArray(
																"systemList")
														.length() == 0) {
													// An empty systemList on a later page ends paging
													// until the next refresh sets hasMore back to true.
													hasMore = false;
													mListView
															.setNoMoreData(true);
												} else {
													jsonArray = JSONArrayUtil.joinJSONArray(
															jsonArray,
															jsonObject
																	.getJSONArray("systemList"));
												}
											}
											setlistContent();
										} else if (page == reqPage && page > 1) {
											page--;
										}
									} catch (JSONException e) {
										// A missing resultCode or systemList is only logged.
										// Unlike a nonzero resultCode, it leaves page unchanged.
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
								// Runs after either outcome, so isloading drops back to false and
								// the list's loading state ends, even for dropped replies.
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
	 * Passes jsonArray to the adapter and asks the list to redraw.
	 */
	public void setlistContent() {
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPinnedViewScroll(int[] position, AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The pinned view is shown when the second element of the stored position is at least that
		// of the given one, and hidden otherwise.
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
