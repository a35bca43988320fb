/*
 * Shows the user's new tasks in a pull-to-refresh list. The list first fills from the cached first
 * page for this user, then fills again from a POST to the task list endpoint. requestlistData is
 * the one loading path, and onCreateView and onRefresh both lead to it. Its response handler
 * writes the first-page reply back to the cache, adds later pages onto the held rows, and clears
 * the loading and refresh flags in onFinish. setlistContent passes the shared jsonArray to the
 * adapter.
 */
package com.jalsaren.banma.mission;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.list.NewMissionListAdapter;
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

public class NewMissionFragment extends MyListFragment implements
		PullToRefreshListView.OnPinnedViewScrollListener,PullToRefreshView.OnRefreshListener {
	NewMissionListAdapter listAdapter;
	PullToRefreshListView mListView;
	private View mPinnedView;
	private int[] mPinnedViewPosition;
	PullToRefreshView mPullToRefreshView;
	View rootView;
	int listLen = 10;
	int page = 1;
	/**
	 * Holds every row shown so far. A first-page reply replaces it, and a later page is joined
	 * onto its end.
	 */
	JSONArray jsonArray = new JSONArray();

	long exitTime = 0;
	/**
	 * While false, requestlistData reuses a non-empty jsonArray and sends no request. onRefresh
	 * sets it, and onFinish clears it only when the pull view reports state 2.
	 */
	boolean refreshFlag = false;
	boolean isOnBottom = false;
	boolean hasMore = true;
	/**
	 * Set true just before the request is sent and false again in onFinish.
	 */
	boolean isloading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new DBhelper(getActivity());
		rootView = inflater
				.inflate(R.layout.layout_missionlistview, container, false);
		mPullToRefreshView = (PullToRefreshView) rootView
				.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);
		listAdapter = new NewMissionListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
		
		// Resets paging for each new view. jsonArray itself is kept, so a recreated view shows the
		// rows it already held without fetching.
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
		// Example: coming back to the fragment with 10 rows held and no pull in progress shows
		// those 10 rows and sends no request.
		if(jsonArray.length() != 0 && !refreshFlag){
        	setlistContent();
        	return;
        }

		// show the cached first page while the fresh list loads
		String jsonObjStr = db.queryCache("mission_new"+SystemSetting.userid);
		// The cache key joins "mission_new" with the user id, so each user has a separate cache. A
		// cached reply that fails to parse is only logged, and the request below still goes out.
		if(page==1 && !"".equals(jsonObjStr)){
			try {
				jsonArray = new JSONObject(jsonObjStr).getJSONArray("tasklist");
				setlistContent();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		isloading = true;
		String url = SystemSetting.BANMA_URL + "task/list";
		JSONObject params = new JSONObject();
		try {
			params.put("taskType", "new");
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma",params.toString());
        try {
			// The callbacks run after this method has returned. onFinish follows both onSuccess
			// and onFailure.
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
				    Log.e("hck"," onFailure"+ throwable.toString());
				}
			
				@Override
				public void onFinish() {
					super.onFinish();
					// If the state is not 2, refreshFlag stays true, so the next requestlistData
					// call fetches again instead of reusing the held rows.
					if(mPullToRefreshView.getPullToRefreshViewState()==2){
						mPullToRefreshView.completeRefresh();
						refreshFlag = false;
					}
	            	mListView.setLoadMoreComplete();
	            	isloading = false;
				}
			
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("hck", "onSuccess ");
				
					try {
						try {
							Log.i("banma", response.toString());
							int resultCode = response.getInt("resultCode");
							// Any nonzero resultCode leaves jsonArray and the list unchanged.
							if(resultCode == 0){
								if(page == 1){
									// Only the first-page reply is cached. It is stored whole, so
									// the cache parse above can read its tasklist.
									db.updateCache("mission_new"+SystemSetting.userid, response.toString());
									jsonArray = response.getJSONArray("tasklist");
								}else{
									// An empty later page ends paging: hasMore turns false and the
									// footer shows that there is no more data.
									if(response.getJSONArray("tasklist").length() == 0){
						            	hasMore = false;
						            	mListView.setNoMoreData(true);
						            }else{
						            	jsonArray = JSONArrayUtil.joinJSONArray(jsonArray,response.getJSONArray("tasklist"));
						            }
								}
								
								setlistContent();
							}
						}catch(JSONException e){
					    	Log.e("hck",e.toString());
					    }
					} catch (Exception e) {
						Log.e("hck",e.toString());
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setlistContent(){
		// The adapter is given the same array object and then told to redraw.
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPinnedViewScroll(int[] position, AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Element 1 of the two arrays is compared. Visibility changes only when it differs from
		// the wanted state.
		if (mPinnedViewPosition[1] >= position[1]) {
			if(mPinnedView.getVisibility()==View.INVISIBLE)
				mPinnedView.setVisibility(View.VISIBLE);
		} else {
			if(mPinnedView.getVisibility()==View.VISIBLE)
			mPinnedView.setVisibility(View.INVISIBLE);
		}
		
	}
	
}
