/*
 * Shows the user's failed tasks in a pull-to-refresh list. onCreateView builds the views and loads
 * data, and a pull calls onRefresh, which resets page to 1 and sets refreshFlag before loading
 * again. requestlistData shows rows cached under "mission_fail" plus the user id, then posts a
 * "failed" task-list request. Its handler merges the returned tasklist into jsonArray, and
 * setlistContent hands that array to the adapter. onFinish closes the refresh and load-more
 * indicators whether the request succeeded or not.
 */
package com.jalsaren.banma.mission;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.FailMissionListAdapter;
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

public class FailMissionFragment extends MyListFragment implements
		PullToRefreshListView.OnPinnedViewScrollListener,
		PullToRefreshView.OnRefreshListener {

	PullToRefreshListView mListView;
	PullToRefreshView mPullToRefreshView;
	View rootView;
	FailMissionListAdapter listAdapter;

	int listLen = 10;
	/**
	 * Decides what a successful response does: page 1 replaces rows and the cache, while later
	 * pages append rows or end paging when empty.
	 */
	int page = 1;
	/**
	 * Rows bound to the adapter. Being empty is what makes requestlistData go to the cache and
	 * network.
	 */
	JSONArray jsonArray = new JSONArray();
	long exitTime = 0;
	/**
	 * Set by onRefresh to force a reload over existing rows. Only onFinish clears it, when the
	 * pull view is in state 2.
	 */
	boolean refreshFlag = false;
	boolean isOnBottom = false;
	boolean hasMore = true;
	boolean isloading = false;
	private View mPinnedView;
	private int[] mPinnedViewPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_missionlistview, container,
				false);
		mPullToRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		mListView = (PullToRefreshListView) rootView
				.findViewById(R.id.commonlist);

		listAdapter = new FailMissionListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		// The paging state is reset because a fragment instance can recreate its view with old
		// field values still set.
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

		requestlistData();
	}

	protected void requestlistData() {
		// Without a pending refresh, a non-empty list is rebound as is and no request is sent.
		if (jsonArray.length() == 0 || refreshFlag) {
			String jsonObjStr = db.queryCache("mission_fail"
					+ SystemSetting.userid);
			// The cached first page appears before the network answers. A parse error here is
			// logged and does not stop the request below.
			if (page == 1 && !"".equals(jsonObjStr)) {
				try {

					jsonArray = new JSONObject(jsonObjStr)
							.getJSONArray("tasklist");
					setlistContent();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			isloading = true;
			String url = SystemSetting.BANMA_URL + "task/list";
			JSONObject params = new JSONObject();

			try {
				// The "failed" task type and the "mission_fail" cache key are the only things
				// separating this list from its sibling fragments.
				params.put("taskType", "failed");
				params.put("token", SystemSetting.token);
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				HttpUtil.post(context, url, params,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode, Header[] headers,
									String responseString, Throwable throwable) {

								Log.e("hck", " onFailure" + throwable.toString());
							}

							@Override
							public void onFinish() {
								super.onFinish();
								// This handler runs after success and failure alike. The refresh
								// animation is ended and refreshFlag cleared only when the pull
								// view reports state 2.
								if (mPullToRefreshView
										.getPullToRefreshViewState() == 2) {
									mPullToRefreshView.completeRefresh();
									refreshFlag = false;
								}
								mListView.setLoadMoreComplete();
								isloading = false;
							}

							@Override
							public void onSuccess(int code, Header[] headers,
									JSONObject jsonObj) {
								Log.i("hck", "onSuccess ");
								try {
									Log.i("banma", jsonObj.toString());
									int resultCode = jsonObj
											.getInt("resultCode");
									// Any resultCode other than 0 changes neither the rows nor the
									// cache.
									if (resultCode == 0) {
										// Example: a pull refresh on page 1 gets resultCode 0 and
										// three tasks. The full response is cached under the
										// user's key, jsonArray becomes those three rows, and the
										// adapter redraws them.
										if (page == 1) {
											db.updateCache("mission_fail"
													+ SystemSetting.userid,
													jsonObj.toString());
											jsonArray = jsonObj
													.getJSONArray("tasklist");
										} else if (jsonObj.getJSONArray(
												"tasklist").length() == 0) {
											// An empty tasklist past page 1 marks the end of data
											// in both hasMore and the list view.
											hasMore = false;
											mListView.setNoMoreData(true);
										} else {
											// Later pages append after the held rows, so 10 held
											// plus 4 returned leaves 14.
											jsonArray = JSONArrayUtil
													.joinJSONArray(jsonArray,
															jsonObj.getJSONArray("tasklist"));
										}
										setlistContent();
									}
								} catch (JSONException e) {
									Log.e("hck", e.toString());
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
		// The adapter is given the current array and told to redraw. Each change to jsonArray is
		// followed by this call.
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPinnedViewScroll(int[] position, AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Only element 1 of the two position arrays is compared. The pinned view is shown when its
		// stored value is greater than or equal to the reported one and hidden otherwise. The
		// visibility checks avoid repeating the same setVisibility call.
		if (mPinnedViewPosition[1] >= position[1]) {
			//大于等于则显示
			if (mPinnedView.getVisibility() == View.INVISIBLE) {
				mPinnedView.setVisibility(View.VISIBLE);
			}
		} else {
			//锁住就不动，开始移动就隐藏
			if (mPinnedView.getVisibility() == View.VISIBLE) {
				mPinnedView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
