/*
 * Shows one private-message conversation, named by the plid and toUid extras, and sends new
 * messages to toUid. requestlistData posts to home/pmPrivate for the current page: page 1 replaces
 * the rows. A higher page, asked for when the list is scrolled to its first row, is joined with
 * the fetched rows as the first argument and the held rows as the second. A successful send
 * through postPMData clears the input, toggles the soft keyboard and, two seconds later, runs
 * initList through the handler to reload page 1. page, hasMore, isloading and refreshFlag are
 * shared by the scroll listener, initList, getMorePM and the HTTP callbacks.
 */
package com.jalsaren.banma.notice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.PMListAdapter;
import com.jalsaren.android.widget.list.PullToRefreshListView;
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

public class PMActivity extends SwipeBackBaseActivityWithTitleBar{
	
	View rootView;
	PullToRefreshListView mListView;

	PMListAdapter listAdapter;
	int listLen = 10;
	int page = 1;
	/**
	 * Row count of the last successful reply, kept so setlistContent can move the selection to
	 * that row after a later page.
	 */
	int pmlistlen = 0;
	String plid = "";
	String toUid = "";

	JSONArray jsonArray = new JSONArray();

	boolean refreshFlag = false;
	boolean isOnTop = false;
	boolean hasMore = true;
	boolean isloading = false;
	
	DBhelper db;
	EditText pmcontent;
	String message = "";
	/**
	 * Runs getpmRunnable, which reloads page 1 through initList; the pending run is removed before
	 * each new post and in onDestroy.
	 */
	Handler getNewPmHandler = new Handler();
	Runnable getpmRunnable = new Runnable() {

		@Override
		public void run() {
			initList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pm);

		plid = getIntent().getStringExtra("plid");
		toUid = getIntent().getStringExtra("toUid");
		// 顶部标题栏
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		String titleStr = "短消息";
		title.showCommonTitleBar(titleStr, R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);

		pmcontent = (EditText) findViewById(R.id.pm_content);
		mListView = (PullToRefreshListView) findViewById(R.id.commonlist);

				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						
						// Reaching the first row starts the next page; isloading is raised here at
						// once because onScroll keeps firing while row 0 is visible.
						if (firstVisibleItem == 0 && hasMore && !isloading) {
							isOnTop = true;
							refreshFlag = true;
							isloading = true;
							page++;
							requestlistData();
						} else {
							isOnTop = false;
						}
					}
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){  
							int scrolledX = mListView.getScrollX();  
						    int scrolledY = mListView.getScrollY();  
						    Log.i("banma", "scrolledX:"+scrolledX+"    scrolledY:"+scrolledY);
						}
					}
				});
				
		
		mListView.removeFooterView();
		listAdapter = new PMListAdapter(this);
		mListView.setAdapter(listAdapter);
		initList();
		
	}
	
	/**
	 * Resets paging to page 1 with loads allowed; used at start and by the delayed reload after a
	 * send, and a reply for an older page still in flight is then dropped by the reqPage check.
	 */
	public void initList() {
		page = 1;
		isOnTop = false;
		hasMore = true;
		isloading = false;
		requestlistData();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pm_btn:
			message = pmcontent.getText().toString();
			// An empty box sends nothing.
			if(!"".equals(message)){
				postPMData();
			}
			break;

		}

	}


	public void getMorePM() {
		// Asks for the next page even if an earlier reply ended paging or a load is marked
		// running, since hasMore and isloading are forced back first.
		page++;
		hasMore = true;
		isloading = false;
		refreshFlag = true;
		requestlistData();
	}
	
	/**
	 * 获取列表内容
	 */
	protected void requestlistData() {

			isloading = true;
			String url = SystemSetting.BANMA_URL + "home/pmPrivate";
			JSONObject params = new JSONObject();

			try {
				params.put("plid",  plid);
				params.put("token", SystemSetting.token);
				params.put("page", String.valueOf(page));
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// the reload after a send may set page back to 1 before this reply comes
			final int reqPage = page;
			try {
				HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e("hck", " onFailure" + throwable.toString());
						// the failed page is asked for again at the next scroll to the top
						if (page == reqPage && page > 1) {
							page--;
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();

						// onFinish runs after either outcome, so the scroll listener can start a
						// new load only once this one has ended.
						refreshFlag = false;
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
									pmlistlen = jsonObj.getJSONArray("privateList").length();
									// An empty reply ends paging and keeps the held rows, even on
									// page 1, where they are then the rows from before the reload.
									if (pmlistlen == 0) {
										hasMore = false;
									} else {
										if (page == 1) {
											jsonArray = jsonObj.getJSONArray("privateList");
										} else {
											// With 10 fetched rows pmlistlen is 10, and
											// setlistContent then selects row 10.
											jsonArray = JSONArrayUtil.joinJSONArray(jsonObj.getJSONArray("privateList"), jsonArray);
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


	}

	public void setlistContent() {

		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
		// Page 1 selects a fixed row; later pages select row pmlistlen, and an empty page leaves
		// the selection where it is.
		if (page == 1) {
			mListView.setSelection(130);
		} else {
			if (pmlistlen > 0) {
				mListView.setSelection(pmlistlen);
			}
		}

	}

	/**
	 * 发信
	 */
	protected void postPMData() {
		String url = SystemSetting.BANMA_URL + "home/sendPm";
		JSONObject params = new JSONObject();

		try {
			params.put("toUid", toUid);
			params.put("token", SystemSetting.token);
			params.put("message",message);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					// a refused message stays in the box
					if (jsonObj.optInt("resultCode", 1) != 0) {
						return;
					}

					pmcontent.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					getNewpm(2000);
					
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void getNewpm(long delayMillis) {
		// Removing the pending run first keeps at most one reload queued: two sends 1000 ms apart
		// give a single reload 2000 ms after the second.
		getNewPmHandler.removeCallbacks(getpmRunnable);
		getNewPmHandler.postDelayed(getpmRunnable, delayMillis);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// no reload runs on a closed screen
		getNewPmHandler.removeCallbacks(getpmRunnable);
	}

}
