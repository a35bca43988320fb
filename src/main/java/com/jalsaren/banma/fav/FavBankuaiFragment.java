/*
 * Shows the user's favorites of type "fid" in a pull-to-refresh list, loaded by POSTing JSON to
 * the home/favorite endpoint. onCreateView builds the views, resets paging state and calls
 * requestlistData. onRefresh sets refreshFlag and page 1 before making the same call.
 * requestlistData either re-displays the array it already holds or sends a request. On success,
 * the handler replaces the array for page 1 or appends later pages, then setlistContent hands the
 * array to the adapter. onFinish ends the refresh animation and clears isloading. The asynchronous
 * callbacks share jsonArray, page, refreshFlag and isloading with the request path.
 */
package com.jalsaren.banma.fav;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.FavBankuaiListAdapter;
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

public class FavBankuaiFragment extends MyListFragment implements
		PullToRefreshListView.OnPinnedViewScrollListener,  PullToRefreshView.OnRefreshListener {
	PullToRefreshListView mListView;
	FavBankuaiListAdapter listAdapter;

	View rootView;

	int listLen = 10;
	int page = 1;
	JSONArray jsonArray = new JSONArray();
	long exitTime = 0;
	boolean refreshFlag = false;
	boolean isOnBottom = false;
	boolean hasMore = true;
	boolean isloading = false;
	

	PullToRefreshView mPullToRefreshView;
	private int[] mPinnedViewPosition;
	private View mPinnedView;
	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Constructing DBhelper opens banma.db and makes sure the httpcache table exists.
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_listview, container, false);

		mPullToRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);
		listAdapter = new FavBankuaiListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		// Only the paging flags are reset here; jsonArray is kept, which lets a recreated view
		// reuse data this instance already loaded.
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
			// Example: after a load returns 5 items, the view is recreated, and refreshFlag is
			// false, so the same 5 items are shown with no network call. An empty array or a
			// pull-to-refresh always goes to the network.
			if (jsonArray.length() != 0 && !refreshFlag) {
				setlistContent();
			} else {
				isloading = true;
				String url = SystemSetting.BANMA_URL
						+ "home/favorite";

				JSONObject params = new JSONObject();
				try {
					// "fid" is the only difference from the thread fragment's request body.
					params.put("type", "fid");
					params.put("token", SystemSetting.token);
					params.put("page", String.valueOf(page));
					params.put("mac", AppUtils.getTokenID());
					params.put("dev", "android");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Log.i("banma", params.toString());
				try {
					// The post is asynchronous, so requestlistData returns at once, and the
					// callbacks below update the fields later.
					HttpUtil.post(context, url, params,
							new JsonHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject jsonObj) {
									Log.i("hck", "onSuccess ");
									try {
										try {
											Log.i("banma", jsonObj.toString());
											int resultCode = jsonObj
													.getInt("resultCode");
											// A non-zero resultCode leaves jsonArray and the list
											// exactly as they were.
											if (resultCode == 0) { // 正常则显示页面内容

												// Page 1 replaces the whole array, so a refresh
												// discards any pages appended before it.
												if (page == 1) {
													jsonArray =
															jsonObj.getJSONArray("favoriteList");
												} else {
													// An empty favoriteList on a page after the first
													// marks the end: hasMore becomes false and the list
													// is told there is no more data.
													if (jsonObj.getJSONArray("favoriteList")
															.length() == 0) {
														// 请求到结尾了
														hasMore = false;
														mListView.setNoMoreData(true);
													} else {
														// Existing items come first and the new page's items
														// are appended after them.
														jsonArray = JSONArrayUtil
																.joinJSONArray(
																		jsonArray,
																		jsonObj.getJSONArray("favoriteList"));
													}
												}
												setlistContent();
											}
										} catch (JSONException e) {
											Log.e("hck", e.toString());
										}
									} catch (Exception e) {
										Log.e("hck", e.toString());
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString, Throwable e) {
									Log.e("hck",
											" onFailure" + e.toString());
								}

								// The handler calls onFinish after either onSuccess or onFailure,
								// so this cleanup runs whatever the outcome.
								public void onFinish() {
									super.onFinish();
									// 当url 请求执行结束后 结束下拉刷新
									if (mPullToRefreshView
											.getPullToRefreshViewState() == 2) {
										// refreshFlag is cleared only when the view reports state
										// 2. Otherwise it stays true, and the next requestlistData
										// sends a request instead of reusing jsonArray.
										mPullToRefreshView.completeRefresh();
										refreshFlag = false;
									}
									isloading = false;
								};

							});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		

	}

	public void setlistContent() {
		// The adapter receives this same array reference, and notifyDataSetChanged makes the list
		// redraw from it.
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}


	@Override
	public void onPinnedViewScroll(int[] p, AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
			// 根据滚动位置显示或隐藏固定视图
			if(mPinnedViewPosition[1]>=p[1]){
				// Visibility is switched only between VISIBLE and INVISIBLE; a view that is GONE
				// is left unchanged on both branches.
				if(mPinnedView.getVisibility()==View.INVISIBLE){
					mPinnedView.setVisibility(View.VISIBLE);
				}
			}else{
				if(mPinnedView.getVisibility()==View.VISIBLE){
					mPinnedView.setVisibility(View.INVISIBLE);
				}
			}
		
	}
}
