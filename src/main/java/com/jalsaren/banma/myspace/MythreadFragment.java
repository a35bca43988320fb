/*
 * Lists the current user's thread records from the forum/threadRecord endpoint, one page at a
 * time. requestlistData is the one loader: for page 1 it first paints the reply cached under
 * myspace_Mythread plus the user id, then posts the request. The reply replaces the rows and the
 * cache on page 1 and is joined to the held rows on later pages. The scroll listener raises page
 * at the list's bottom and onRefresh resets it to 1, and both share page, hasMore, isloading and
 * refreshFlag with the HTTP callbacks.
 */
package com.jalsaren.banma.myspace;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.MythreadListAdapter;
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

public class MythreadFragment extends MyListFragment implements PullToRefreshListView.OnPinnedViewScrollListener,PullToRefreshView.OnRefreshListener{
	
	View rootView;
	PullToRefreshListView mListView;

	MythreadListAdapter listAdapter;
	PullToRefreshView mPullToRefreshView;

	int listLen = 10;
	int page = 1;
    private View mPinnedView;  
    private int[] mPinnedViewPosition;  
	/**
	 * Rows bound to the adapter; while it is empty, requestlistData always goes to the network.
	 */
	JSONArray jsonArray = new JSONArray();

	long exitTime = 0;

	/**
	 * Raised by bottom loads and pull refreshes; while true, requestlistData fetches even when
	 * rows are held, and it is cleared only in onFinish.
	 */
	boolean refreshFlag = false;
	boolean isOnBottom = false;
	boolean hasMore = true;
	/**
	 * True from posting a request until onFinish, so the scroll listener, which keeps firing while
	 * the last row shows, starts no second load.
	 */
	boolean isloading = false;
	   
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new DBhelper(getActivity());

		rootView = inflater.inflate(R.layout.layout_listview, container, false);
		// 上下拉刷新布局
		mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);

        listAdapter = new MythreadListAdapter(getActivity());
		mListView.setAdapter(listAdapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The last row is visible once the first index plus the visible count reaches the
				// total, e.g. 12 + 8 == 20; hasMore stops these loads after an empty page.
				if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !isloading) {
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
	    	refreshFlag = true;
	    	page = 1;
	    	hasMore = true;
	    	requestlistData();
	    }
	    
		/**
		 * 获取列表内容
		 */
		protected void requestlistData() {

			// With rows held and no flagged refresh, the held rows are bound again and no request
			// is sent.
			if (jsonArray.length() == 0 || refreshFlag) {

				String jsonObjStr = db.queryCache("myspace_Mythread" + SystemSetting.userid);
				// The cache is painted only for page 1 and only when a stored reply exists;
				// malformed cached JSON is logged and skipped.
				if (page == 1 && !"".equals(jsonObjStr)) {
					try {
						jsonArray = new JSONObject(jsonObjStr).getJSONArray("myThreadList");
						setlistContent();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				isloading = true;
				String url = SystemSetting.BANMA_URL + "forum/threadRecord";
				JSONObject params = new JSONObject();
				
				try {
					params.put("token", SystemSetting.token);
					params.put("page", String.valueOf(page));
					params.put("mac", AppUtils.getTokenID());
					params.put("dev", "android");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// a pull to refresh may set page back to 1 before this reply comes
				final int reqPage = page;
				try {
					HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Log.e("hck", " onFailure" + throwable.toString());
							// the failed page is asked for again at the next bottom load
							if (page == reqPage && page > 1) {
								page--;
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// onFinish runs after success or failure; the pull view is completed
							// and refreshFlag cleared only when it reports state 2, while the
							// footer and isloading are reset every time.
							if (mPullToRefreshView.getPullToRefreshViewState() == 2) {
								mPullToRefreshView.completeRefresh();
								refreshFlag = false;
							}
							mListView.setLoadMoreComplete();
							isloading = false;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
							// page went back to 1 after this page was asked for: its reply is dropped
							if (reqPage != page) {
								return;
							}
							Log.i("hck", "onSuccess ");
							try {
								try {
									Log.i("banma", jsonObj.toString());
									int resultCode = jsonObj.getInt("resultCode");
									if (resultCode == 0) {
										// A page-1 reply is stored whole under the per-user key
										// before it replaces the rows, so the next load of page 1
										// can paint it at once.
										if (page == 1) {
											db.updateCache("myspace_Mythread" + SystemSetting.userid, jsonObj.toString());
											jsonArray = jsonObj.getJSONArray("myThreadList");
										} else {
											// An empty later page ends paging and shows the
											// no-more-data state; otherwise it is joined with the
											// held rows passed first.
											if (jsonObj.getJSONArray("myThreadList").length() == 0) {
												hasMore = false;
												mListView.setNoMoreData(true);
											} else {
												jsonArray = JSONArrayUtil.joinJSONArray(jsonArray, jsonObj.getJSONArray("myThreadList"));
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
		public void onPinnedViewScroll(int[] position, AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Shows the pinned view while its stored second coordinate is at or beyond the
			// reported one and hides it otherwise, changing visibility only when it differs.
			if(mPinnedViewPosition[1] >= position[1]){
				if(mPinnedView.getVisibility() == View.INVISIBLE){
					mPinnedView.setVisibility(View.VISIBLE);
				}	
			}else{
				if(mPinnedView.getVisibility() == View.VISIBLE){
					mPinnedView.setVisibility(View.INVISIBLE);
				}
			}
		}
		

	

}
