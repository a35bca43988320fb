/*
 * Lists the user's credit changes in a pull-to-refresh list that pages as the user scrolls.
 * getData resets paging and asks for page one, and onRefresh calls it with refreshFlag set so the
 * held rows are not reused. Reaching the last row while more data exists and nothing is loading
 * bumps page and requests the next page. Each request remembers its page number, and a reply whose
 * page no longer matches is dropped. A failed or rejected later page steps page back so it is
 * asked for again.
 */
package com.jalsaren.banma.myspace;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.MyCreditRecordListAdapter;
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

public class MyCreditRecordActivity extends SwipeBackBaseActivityWithTitleBar implements PullToRefreshView.OnRefreshListener{
	PullToRefreshListView mListView;
	PullToRefreshView mPullToRefreshView;
	MyCreditRecordListAdapter listAdapter;
	
	View rootView;
	DBhelper db;
	
	String url_nb = "";
	
	int page = 1;
	JSONArray jsonArray = new JSONArray();

	long exitTime = 0;
	boolean refreshFlag = false;
	boolean isOnBottom = false;
	boolean hasMore = true;
	boolean isloading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycreditrecord);
		
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		String titleStr = "积分变更";
		title.showCommonTitleBar(titleStr, R.drawable.back, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.commonlist);
		listAdapter = new MyCreditRecordListAdapter(this);
		mListView.setAdapter(listAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			 @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		        int visibleItemCount, int totalItemCount) {

		        //到底
		        if(firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !isloading) {
	        		isOnBottom = true;
	        		// Needed so requestlistData does not stop early at the held rows. Example:
	        		// with pages 1 and 2 held, page becomes 3 and only page 3 is requested.
	        		refreshFlag = true;
	    			page++;
	    			mListView.setLoading();
	                requestlistData();
		        } else {

		            isOnBottom = false;
		        }
		    }
		
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {  
		    } 
	    });
		
		getData();

	}
	
	@Override    
	public  void onRefresh() {  
		refreshFlag = true;
		// refreshFlag must be set before getData so that requestlistData does not just redraw the
		// held rows.
		getData();
	}  
	
	public void getData(){

		// Example: after pages 1 to 3 are loaded, this sets page to 1 and hasMore to true, and the
		// first-page reply then replaces all rows.
		page = 1;
		isOnBottom = false;
		hasMore = true;
		isloading = false;
		requestlistData();
	}
	
	protected void requestlistData() {
		// The first call from onCreate always passes this check because jsonArray starts empty.
		if(jsonArray.length() != 0 && !refreshFlag){
        	setlistContent();
        	return;
        }
		
		isloading = true;//标记开始加载
		String url = SystemSetting.BANMA_URL + "home/creditRecord";
		JSONObject params = new JSONObject();
		try {
			params.put("token", SystemSetting.token);
			params.put("page", String.valueOf(page));
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma",params.toString());
		// a pull to refresh may set page back to 1 before this reply comes
		final int reqPage = page;
        try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
				    Log.e("hck"," onFailure"+ throwable.toString());
				    // the failed page is asked for again at the next bottom load
				    if (page == reqPage && page > 1) {
				    	// Example: page 3 fails while page is still 3, so page becomes 2 and the
				    	// next bottom scroll asks for page 3 again. Page 1 is never stepped back.
				    	page--;
				    }
				}
			
				@Override
				public void onFinish() {
					super.onFinish();
					// If the state is not 2, refreshFlag stays true until a later finish.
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
					// page went back to 1 after this page was asked for: its reply is dropped
					if (reqPage != page) {
						// onFinish still runs for a dropped reply, so isloading and the load-more
						// footer are still cleared.
						return;
					}
					Log.i("hck", "onSuccess ");
				
					try {
						try {
							Log.i("banma", response.toString());
							int resultCode = response.getInt("resultCode");
							if(resultCode == 0){
								if(page == 1){
									
									jsonArray = response.getJSONArray("myCreditRecord");
								}else{
									// An empty later page stops further bottom loads and shows the
									// no-more-data footer.
									if(response.getJSONArray("myCreditRecord").length() == 0){
						            	hasMore = false;
						            	mListView.setNoMoreData(true);
						            }else{
						            	jsonArray = JSONArrayUtil.joinJSONArray(jsonArray,response.getJSONArray("myCreditRecord"));
						            }
								}
								
								setlistContent();
							}else if (page == reqPage && page > 1) {
								page--;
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
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
	}
	


}
