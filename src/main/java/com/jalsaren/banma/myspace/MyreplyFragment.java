/*
 * Shows the signed-in user's reply records in a pull-to-refresh list and loads them page by page
 * from the forum endpoint. onCreateView wires up the list and starts the first request. When page
 * is 1 and a cached reply exists, requestlistData shows that cache at once and then posts a
 * request. onRefresh goes back to page 1, and scrolling to the bottom asks for the next page. A
 * page 1 reply replaces both the rows and the cache, later pages are appended, and an empty page
 * stops further loading.
 */
package com.jalsaren.banma.myspace;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.MyreplyListAdapter;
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

public class MyreplyFragment extends MyListFragment implements PullToRefreshListView.OnPinnedViewScrollListener,
		PullToRefreshView.OnRefreshListener {
	View rootView;
	PullToRefreshListView mListView;
	MyreplyListAdapter listAdapter;
	PullToRefreshView mPullToRefreshView;
	int listLen = 10;
	int page = 1;
	/**
	 * Holds every row shown so far; setlistContent hands this array to the adapter.
	 */
	JSONArray jsonArray = new JSONArray();
	long exitTime = 0;
	/**
	 * Makes requestlistData go to the network even when rows are already held; onFinish clears it
	 * only when the pull view reports state 2.
	 */
	boolean refreshFlag = false;
	private View mPinnedView;
	private int[] mPinnedViewPosition;
	boolean isOnBottom = false;
	/**
	 * Becomes false after an empty later page, which stops bottom loads until a pull refresh sets
	 * it back.
	 */
	boolean hasMore = true;
	/**
	 * True from the moment a request is sent until onFinish, so the scroll listener cannot start a
	 * second, overlapping load.
	 */
	boolean isloading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_listview, container, false);
		mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(MyreplyFragment.this);
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);
		listAdapter = new MyreplyListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The last row is visible when the counts meet, for example first 5 plus 5 visible
				// equals 10 total.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && hasMore && isloading == false) {
					isOnBottom = true;
					// Without this flag, requestlistData would just redisplay the rows it already
					// has instead of asking for the next page.
					refreshFlag = true;
					page = page + 1;
					mListView.setLoading();
					requestlistData();
				} else {
					isOnBottom = false;
				}
			}
		});
		// Resets paging so a recreated view starts again from the first page.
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
		// With rows held and no refresh asked for, no request is sent and the current rows are
		// shown again.
		if (jsonArray.length() == 0 || refreshFlag) {
			// The cache key includes the user id, so each account keeps its own cached first page.
			String cache = db.queryCache("myspace_Myreply" + SystemSetting.userid);
			if (page == 1 && !"".equals(cache)) {
				try {
					JSONObject j = new JSONObject(cache);
					jsonArray = j.getJSONArray("myRepliesList");
					setlistContent();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Set before posting so that bottom scrolls during the request are ignored.
			isloading = true;
			String url = SystemSetting.BANMA_URL + "forum/repliesRecord";
			JSONObject params = new JSONObject();
			try {
				params.put("token", SystemSetting.token);
				params.put("page", String.valueOf(page));
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.i("banma", params.toString());
			// a pull to refresh may set page back to 1 before this reply comes
			final int reqPage = page;
			try {
				HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						Log.e("hck", " onFailure" + throwable.toString());
						// the failed page is asked for again at the next bottom load
						if (page == reqPage && page > 1) {
							page--;
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (mPullToRefreshView.getPullToRefreshViewState() == 2) {
							mPullToRefreshView.completeRefresh();
							refreshFlag = false;
						}
						mListView.setLoadMoreComplete();
						// Runs after both success and failure, so bottom loading is re-enabled
						// either way.
						isloading = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// page went back to 1 after this page was asked for: its reply is dropped
						if (reqPage != page) {
							return;
						}
						Log.i("hck", "onSuccess ");
						try {
							try {
								Log.i("banma", response.toString());
								int resultCode = response.getInt("resultCode");
								// A result code of 0 is taken as success: page 1 replaces the rows
								// and the cache, and later pages are appended.
								if (resultCode == 0) {
									if (page == 1) {
										db.updateCache("myspace_Myreply" + SystemSetting.userid, response.toString());
										jsonArray = response.getJSONArray("myRepliesList");
									} else {
										if (response.getJSONArray("myRepliesList").length() == 0) {
											hasMore = false;
											mListView.setNoMoreData(true);
										} else {
											jsonArray = JSONArrayUtil.joinJSONArray(jsonArray,
													response.getJSONArray("myRepliesList"));
										}
									}
									setlistContent();

								} else if (page == reqPage && page > 1) {
									page--;
								}

							} catch (JSONException e) {
								Log.e("hck", e.toString());
							}
						} catch (Exception e) {
							Log.e("hck", e.toString());
						}
					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			setlistContent();
		}
	}

	public void setlistContent() {
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPinnedViewScroll(int[] position, AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Uses index 1 of each position array; the pinned view shows while the stored value is at
		// or below the reported one, and hides otherwise.
		if (mPinnedViewPosition[1] >= position[1]) {
			if (mPinnedView.getVisibility() == View.INVISIBLE) {
				mPinnedView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mPinnedView.getVisibility() == View.VISIBLE)
				mPinnedView.setVisibility(View.INVISIBLE);
		}
	}
}
