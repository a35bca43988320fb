/*
 * Forum board screen, opened with the extras fid, fname and ficonurl. onCreate builds the title
 * bar with back and share actions, the pull-to-refresh container and the thread list, then starts
 * the thread and sub-forum requests. requestlistData shows the cached page 1 first, then posts
 * getThreads for the current page. Its reply replaces the list on page 1, appends on later pages,
 * or ends paging on an empty page. page, hasMore and isloading are shared between the scroll
 * callback, onRefresh and the replies. typeArray comes from page 1 and is handed to the new-topic
 * screen.
 */
package com.jalsaren.banma.topic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.jalsaren.android.widget.SharePopupWindow;
import com.jalsaren.android.widget.SubThreadPopupWindow;
import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.PullToRefreshListView;
import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.android.widget.list.TuijianListAdapter;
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

/**
 * 板块：主题列表（getThreads，第1页缓存），子版块（getForum）和发帖入口。
 * Started with the extras fid, fname, ficonurl and ftieshu.
 */
public class BankuaiActivity extends SwipeBackBaseActivityWithTitleBar implements PullToRefreshView.OnRefreshListener{
	PullToRefreshListView mListView;
	PullToRefreshView mPullToRefreshView;
	TuijianListAdapter listAdapter;
	/**
	 * Local cache keyed by "bankuai_threads" plus fid, holding the last page-1 reply.
	 */
	DBhelper db;

	String fid;
	String fname;
	// 主题分类 [{typeid,typename}]，发帖时传给AddNewTopicActivity
	String typeArray;

	/**
	 * Page last asked for; it is raised before a request and lowered again if that later page
	 * fails.
	 */
	int page = 1;
	JSONArray jsonArray = new JSONArray();
	boolean hasMore = true;
	/**
	 * True while a getThreads request is out, so the bottom-of-list callback does not start a
	 * second one.
	 */
	boolean isloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bankuai);
		db = new DBhelper(this);
		fid = getIntent().getStringExtra("fid");
		fname = getIntent().getStringExtra("fname");
		String ficonurl = getIntent().getStringExtra("ficonurl");

		title = (TitleBar) findViewById(R.id.layout_title_bar);
		// showBankuaiActionbar trims the icon url, so null is passed as "".
		title.showBankuaiActionbar(ficonurl == null ? "" : ficonurl, fname, R.drawable.back, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, R.drawable.banma_lt, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//弹出分享窗口
				Intent popView = new Intent(BankuaiActivity.this, SharePopupWindow.class);
				popView.putExtra("id", fid);
				popView.putExtra("type", "fid");
				popView.putExtra("title", fname);
				startActivity(popView);
			}
		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.commonlist);
		listAdapter = new TuijianListAdapter(this);
		mListView.setAdapter(listAdapter);
		// Goes through PullToRefreshListView's wrapper, which still passes every scroll to this
		// listener.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//到底
				if(firstVisibleItem + visibleItemCount == totalItemCount && hasMore && !isloading) {
					// Fires when the last visible position is the last item, footer included; for
					// example, first 5 plus 6 visible equals 11 total. Nothing happens when
					// hasMore is false or a request is running.
					page++;
					mListView.setLoading();
					requestlistData();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Page 1 first; if a cached copy exists, it is shown at once.
		requestlistData();
		requestSubForums();
	}

	@Override
	public void onRefresh() {
		// Resets paging, and hasMore becomes true again so scrolling can load page 2 after the
		// refresh.
		page = 1;
		hasMore = true;
		requestlistData();
	}

	/**
	 * 发帖（布局里的android:onClick），未登录时先打开登录页
	 */
	public void onClick(View v) {
		// Only loginStatus "login" counts as logged in; typeArray is still null until a page-1
		// reply or cache entry has been read.
		if ("login".equals(SystemSetting.loginStatus)) {
			Intent topic = new Intent(this, AddNewTopicActivity.class);
			topic.putExtra("fid", fid);
			topic.putExtra("typeArray", typeArray);
			startActivity(topic);
		} else {
			Intent login = new Intent("com.jalsaren.banma.login.LoginActivity");
			login.putExtra("from", "");
			login.putExtra("type", "login");
			startActivityForResult(login, SystemSetting.LOGINACTIVITYCODE);
		}
	}

	/**
	 * 获取主题列表；第1页先显示缓存
	 */
	protected void requestlistData() {
		// Only page 1 uses the cache; a bad cached JSON is just logged and the network request
		// still goes out.
		if (page == 1) {
			String jsonObjStr = db.queryCache("bankuai_threads" + fid);
			if (!"".equals(jsonObjStr)) {
				try {
					setFirstPage(new JSONObject(jsonObjStr));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Set before the post and cleared in onFinish whether the request succeeds or fails.
		isloading = true;
		// a refresh while a later page is in flight sets page back to 1 before its reply
		final int reqPage = page;
		String url = SystemSetting.BANMA_URL + "getThreads";
		JSONObject params = new JSONObject();
		try {
			params.put("fid", fid);
			params.put("gid", SystemSetting.groupid);
			params.put("page", String.valueOf(page));
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
					// 2: header is in refreshing state
					if(mPullToRefreshView.getPullToRefreshViewState() == 2){
						mPullToRefreshView.completeRefresh();
					}
					// Returns the footer to "load more" unless setNoMoreData(true) was called
					// earlier.
					mListView.setLoadMoreComplete();
					isloading = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
					// page went back to 1 after this page was asked for: its reply is dropped
					if (reqPage != page) {
						return;
					}
					try {
						// resultCode is read as an int here; a non-zero code on a later page
						// undoes its page++, so the next bottom scroll asks for the same page
						// again.
						if (jsonObj.getInt("resultCode") == 0) {
							// Page 1 replaces the list and the cache, an empty later page ends
							// the paging.
							if (page == 1) {
								// The cache holds only the latest page-1 reply and is overwritten
								// each time.
								db.updateCache("bankuai_threads" + fid, jsonObj.toString());
								setFirstPage(jsonObj);
							} else if (jsonObj.getJSONArray("threadlist").length() == 0) {
								// With hasMore false the scroll callback stops requesting until
								// onRefresh sets it again.
								hasMore = false;
								mListView.setNoMoreData(true);
							} else {
								// Builds a new array with the old rows then the new ones, for
								// example 20 plus 20 gives 40, and hands it to the adapter.
								jsonArray = JSONArrayUtil.joinJSONArray(jsonArray, jsonObj.getJSONArray("threadlist"));
								setlistContent();
							}
						} else if (page == reqPage && page > 1) {
							page--;
						}
					} catch (JSONException e) {
						Log.e("hck", e.toString());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// A failed later page steps page back, so page 3 failing leaves page 2 and the
					// next bottom scroll asks for 3 again; page 1 stays 1.
					if (page == reqPage && page > 1) {
						page--;
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	void setFirstPage(JSONObject jsonObj) throws JSONException {
		// A reply missing threadlist or threadtypes throws JSONException to the caller, which logs
		// it.
		jsonArray = jsonObj.getJSONArray("threadlist");
		typeArray = jsonObj.getJSONArray("threadtypes").toString();
		setlistContent();
	}

	public void setlistContent() {
		// The adapter gets this array itself, and notifyDataSetChanged redraws the rows.
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取子版块，有子版块时点击板块名弹出子版块选择
	 */
	protected void requestSubForums() {
		String url = SystemSetting.BANMA_URL + "getForum";
		JSONObject params = new JSONObject();
		try {
			params.put("fid", fid);
			params.put("gid", SystemSetting.groupid);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
					try {
						// forums is read before resultCode is checked, so a reply without it
						// throws, is only logged, and no sub-forum flag is shown.
						final JSONArray forums = jsonObj.getJSONArray("forums");
						if (jsonObj.getInt("resultCode") == 0 && forums.length() > 0) {
							// The flag appears only when the board has sub-forums; tapping it
							// opens the popup with the raw forums JSON.
							title.showBankuaiSubThreadFlag(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent subthread = new Intent(BankuaiActivity.this, SubThreadPopupWindow.class);
									subthread.putExtra("subthread", forums.toString());
									startActivity(subthread);
								}
							});
						}
					} catch (JSONException e) {
						Log.e("hck", e.toString());
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
