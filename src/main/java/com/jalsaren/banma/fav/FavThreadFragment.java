/*
 * Shows the user's favorites of type "tid" in a pull-to-refresh list, loaded page by page from the
 * home/favorite endpoint. onCreateView resets paging state and requests data, and onRefresh forces
 * a reload of page 1 through the same requestlistData. A successful reply either replaces the held
 * array for page 1 or appends to it. setlistContent then passes the array to FavThreadListAdapter.
 * onFinish completes the pull-to-refresh and clears the loading flag. The network callbacks run
 * later than the request call and write to the same fields, so page, jsonArray and refreshFlag
 * form state shared between them.
 */
package com.jalsaren.banma.fav;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.FavThreadListAdapter;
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

public class FavThreadFragment extends MyListFragment implements
		PullToRefreshListView.OnPinnedViewScrollListener,  PullToRefreshView.OnRefreshListener {
	PullToRefreshListView mListView;
	FavThreadListAdapter listAdapter;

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

		// Creating DBhelper here opens banma.db and creates the httpcache table if it does not
		// exist.
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_listview, container, false);

		mPullToRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);
		listAdapter = new FavThreadListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		// jsonArray is deliberately not cleared, so when FavActivity reattaches this kept instance
		// its earlier results are shown again.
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
			// The cached array is reused only when it has items and no refresh is pending.
			// Example: after a pull-to-refresh, refreshFlag is true, so a request is sent even
			// though items are held.
			if (jsonArray.length() != 0 && !refreshFlag) {
				setlistContent();
			} else {
				isloading = true;
				String url = SystemSetting.BANMA_URL
						+ "home/favorite";

				JSONObject params = new JSONObject();
				try {
					// The request differs from the board fragment's only in this "tid" type value.
					params.put("type", "tid");
					params.put("token", SystemSetting.token);
					params.put("page", String.valueOf(page));
					params.put("mac", AppUtils.getTokenID());
					params.put("dev", "android");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Log.i("banma", params.toString());
				try {
					// The post returns immediately, and the handler's methods run when the
					// response arrives.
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
											// Replies with any resultCode other than 0 are logged
											// and otherwise ignored.
											if (resultCode == 0) { // 正常则显示页面内容

												// Requesting page 1 swaps in the new array, dropping
												// items from earlier pages.
												if (page == 1) {
													jsonArray =
															jsonObj.getJSONArray("favoriteList");
												} else {
													// For page 2 or later, an empty favoriteList means
													// the server has nothing more; hasMore is set to
													// false and the list shows its no-more-data state.
													if (jsonObj.getJSONArray("favoriteList")
															.length() == 0) {
														// 请求到结尾了
														hasMore = false;
														mListView.setNoMoreData(true);
													} else {
														// Previous items stay first, with the newly received
														// page joined after them.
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

								// This runs after success and after failure alike, so a failed
								// request still ends the refresh and clears isloading.
								public void onFinish() {
									super.onFinish();
									// 当url 请求执行结束后 结束下拉刷新
									if (mPullToRefreshView
											.getPullToRefreshViewState() == 2) {
										// Only when the pull view reports state 2 is the refresh
										// completed and refreshFlag reset; otherwise refreshFlag
										// remains true and forces a network request next time.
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
		// The list shows whatever array it is given here, and notifyDataSetChanged triggers the
		// redraw.
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}


	@Override
	public void onPinnedViewScroll(int[] p, AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
			// 根据滚动位置显示或隐藏固定视图
			if(mPinnedViewPosition[1]>=p[1]){
				// Only VISIBLE and INVISIBLE are swapped, so a GONE view stays GONE.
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
