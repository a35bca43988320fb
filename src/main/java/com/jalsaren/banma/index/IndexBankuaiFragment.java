/*
 * Builds the home screen. The list's header holds a rotating ad pager and a tab bar, and the list
 * shows either the forum sections (tab 0) or the recommended threads (tab 1). Each tab load shows
 * the in-memory array if there is one. Otherwise it shows the database cache, then posts to the
 * server and updates the cache and the adapter on success; pull-to-refresh sets refreshFlag to
 * force that network path. A second copy of the tab bar sits pinned above the list and appears
 * once the header's bar scrolls up to it, and clicks on either bar keep both selections in sync.
 * Each ad response starts a 3-second loop in ImageHandler that advances the pager.
 */
package com.jalsaren.banma.index;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalsaren.android.widget.ADPopupWindow;
import com.jalsaren.android.widget.ADpageView;
import com.jalsaren.android.widget.MyListFragmentWithTitleBar;
import com.jalsaren.android.widget.MyTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.BankuaiListAdapter;
import com.jalsaren.android.widget.list.PullToRefreshListView;
import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.android.widget.list.TuijianListAdapter;
import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.topic.BankuaiActivity;
import com.jalsaren.banma.util.ADopenActivityHelper;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: IndexBankuaiFragment
 *@Description: 首页板块界面
 */
public class IndexBankuaiFragment extends MyListFragmentWithTitleBar implements PullToRefreshListView.OnPinnedViewScrollListener,PullToRefreshView.OnRefreshListener, MyTabWidget.TabWidgetClickDelegate{
	PullToRefreshView mPullToRefreshView;
	PullToRefreshListView mListView;
	BankuaiListFragment bankuailistFragment;
	/**
	 * Created on first use and then reused; each rebind only swaps its data array and sets it on
	 * the shared list again.
	 */
	BankuaiListAdapter bankuaiAdapter;
	View header;
	/**
	 * The tab bar inside the list header, which scrolls with the rows; mPinnedView is the fixed
	 * copy over it.
	 */
	MyTabWidget tabWidget;
	ADpageView adpageview;
	TuijianListAdapter tuijianAdapter;
	
	//mPinnedView--浮动的dock
	private MyTabWidget mPinnedView;
	//mPinnedView位置
	private int[] mPinnedViewPosition;
	
	/**
	 * In-memory forum array, null until the cache or the server fills it; while it is non-null and
	 * no refresh is pending, tab switches reuse it without a request.
	 */
	JSONArray jsonArray;
	/**
	 * Same role as jsonArray for the recommended-thread tab.
	 */
	JSONArray tuijianArray;

	MyTabWidget pinnedTabWidget;	
	View rootView;
	RelativeLayout scroll_rootview;
	
	int listLen = 10;
	
	//0 for bankuai, 1 for tuijian
	int curtab = 0;
	public String adurl = "";
	JSONArray adArray = new JSONArray();
	
	long exitTime = 0;
	/**
	 * Set by onRefresh so the next request methods skip the in-memory arrays; cleared in their
	 * onFinish.
	 */
	boolean refreshFlag = false;
	 
	/**
	 *@Title: onCreateView
	 *@Description：显示首页板块
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// db, title, dialog, context and minflater are not declared in this class and come from
		// the superclass.
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_listviewwithtitlebar, container, false);
		title = (TitleBar) rootView.findViewById(R.id.layout_title_bar);
		// The location is taken in a posted runnable: before layout it would be zeros.
		title.post(new Runnable() {
			public void run() {
				title.getLocationInWindow(title_position);
			}
		});
		title.showHomeTitleBarWithText(this.getResources().getString(R.string.app_name), null);
		
		scroll_rootview = (RelativeLayout) rootView.findViewById(R.id.scroll_rootview);
		header = minflater.inflate(R.layout.layout_bankuailist_header, null, false);
		adpageview = (ADpageView) header.findViewById(R.id.index_ad);
		// The cast requires the ad view's parent in the header layout to be a LinearLayout; the
		// height is set before the header is attached, so it applies on first layout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adpageview.getLayoutParams();
		lp.height = SystemSetting.ad_height;
		
		mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		
		tabWidget = (MyTabWidget) header.findViewById(R.id.luntan_tabbar);
		tabWidget.delegate = this;
		mPinnedView = (MyTabWidget) rootView.findViewById(R.id.pinned_tabbar);
		mPinnedView.initUI(R.array.luntanshouye);
		mPinnedView.delegate = this;
		// onTabWidgetClicked checks this tag to tell which of the two bars was tapped.
		mPinnedView.setTag("pinnedview");
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);
		mListView.addHeaderView(header);
		// The list is given the header's tab bar, and its position argument to onPinnedViewScroll
		// is compared with the pinned bar's position.
		mListView.setmPinnedView(tabWidget);
		mListView.removeFooterView();
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mPinnedViewPosition = new int[2];
		mPinnedView.post(new Runnable() {
		   public void run() {
			   mPinnedView.getLocationOnScreen(mPinnedViewPosition);
		   }
		});
		mListView.setOnPinnedViewScrollListener(this);
		// Ads and forum data load at startup, and setIndex may then start another screen on top at
		// once.
		requestADData("156");
		requestBankuaiData();
		this.setIndex();
		
		return rootView;
	}
	 
	/**
	 * adurl starts empty, so unless it is set before onCreateView runs, the outcome rests on
	 * SystemSetting.indexpage. If that object exists, its fid, name, icon and threads values open
	 * BankuaiActivity. A missing key throws JSONException, which is only printed, and nothing
	 * starts.
	 */
	public void setIndex()
	{
		if(adurl != null && !"".equals(adurl))
		{
			ADopenActivityHelper.DealwithUrl(context, adurl, "", "");
		}
		else if(SystemSetting.indexpage != null) {
			Intent bankuaiIntent = new Intent(getActivity(),
						BankuaiActivity.class);
			try {
				bankuaiIntent.putExtra("fid", SystemSetting.indexpage.getString("fid"));
				bankuaiIntent.putExtra("fname", SystemSetting.indexpage.getString("name"));
				bankuaiIntent.putExtra("ficonurl", SystemSetting.indexpage.getString("icon"));
				bankuaiIntent.putExtra("ftieshu", SystemSetting.indexpage.getString("threads"));
				startActivity(bankuaiIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	 
	
	
	//实现下拉刷新
	@Override
	public void onRefresh() {
		refreshFlag = true;
		// Reloads the ad slot and the list for the visible tab only; refreshFlag makes the list
		// method go to the server even when an array is already in memory.
		if(curtab == 0){
			requestADData("156");
			requestBankuaiData();
		}
		else{
			requestADData("157");
			requestTuijianData();
		}
	}
	
	//切换标签页并加载对应数据
	@Override
	public void onTabWidgetClicked(View v, int tab) {
		// A tap on the pinned bar already selected itself, so only the header bar is synced; a tap
		// on the header bar syncs both.
		if("pinnedview".equals(v.getTag()))
		{
			tabWidget.setSelectedTab(tab, true);
		}
		else{
			mPinnedView.setSelectedTab(tab, true);
			tabWidget.setSelectedTab(tab, true);
		}
		
		// Tapping the tab that is already selected reloads nothing.
		if(curtab != tab){
			curtab = tab;
			switch (tab) {
			case 0:{
				requestADData("156");
				requestBankuaiData();
				break;
			}
			case 1:{
				requestADData("157");
				requestTuijianData();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 *@Title: requestBankuaiData
	 *@Description：获取板块信息
	 */
	protected void requestBankuaiData() {
		// With an array in memory and no pull in progress, the list is only rebound and no request
		// is made.
		if(jsonArray != null && !refreshFlag)
		{
			setBankuailist();
		}else{
			// The cached copy is shown right away while the request runs. An empty result skips
			// that step, and bad JSON is only printed.
			String jsonObjStr = db.queryCache("bankuai_index");
			if (!"".equals(jsonObjStr)) {
				try {
					jsonArray = new JSONObject(jsonObjStr)
							.getJSONArray("forums");
					setBankuailist();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The dialog is shown even when the cache was displayed, and onFinish dismisses it
			// after success or failure.
			dialog.show();
			String url = SystemSetting.BANMA_URL + "getForum";
			JSONObject params = new JSONObject();
			try {
				params.put("fid", "0");
				params.put("gid", SystemSetting.groupid);
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.i("banma", params.toString());
			try {
				HttpUtil.post(context, url, params,
						new JsonHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, String rawJsonData,
									Throwable error) {
								Log.e("hck", " onFailure" + error.toString());

							}

							@Override
							public void onFinish() {
								super.onFinish();
								// 2: header is in refreshing state
								if(mPullToRefreshView.getPullToRefreshViewState() == 2){
									mPullToRefreshView.completeRefresh();
									refreshFlag = false;
								}
								dialog.dismiss();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject jsonObj) {
								Log.i("hck", "onSuccess " );
								try {
									try {
										Log.i("banma", jsonObj.toString());
										int resultCode = jsonObj
												.getInt("resultCode");
										// Only resultCode 0 replaces the cache and the list; any
										// other code leaves both as they were.
										if (resultCode == 0) {
											db.updateCache("bankuai_index",
													jsonObj.toString());
											jsonArray = jsonObj
													.getJSONArray("forums");
											setBankuailist();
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
	}
	public void setBankuailist()
	{
		if(bankuaiAdapter == null){
			bankuaiAdapter = new BankuaiListAdapter( getActivity());
		}
		bankuaiAdapter.setJsonArray(jsonArray);
		// Both tabs share mListView, so setting an adapter replaces whatever the other tab showed.
		mListView.setAdapter(bankuaiAdapter);
	}
	/**
	 *@Title: requestTuijianData
	 *@Description：获取推荐信息
	 */
	protected void requestTuijianData() {
		// Same cache-first flow as requestBankuaiData, with the tuijian_index cache key and the
		// threadlist array.
		if(tuijianArray != null && !refreshFlag)
		{
			setTuijianlist();
		}else{
			String jsonObjStr = db.queryCache("tuijian_index");
			if (!"".equals(jsonObjStr)) {
				try {
					tuijianArray = new JSONObject(jsonObjStr)
							.getJSONArray("threadlist");
					setTuijianlist();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dialog.show();
			String url = SystemSetting.BANMA_URL + "getThreads/recomment";
			JSONObject params = new JSONObject();
			try {
				params.put("gid", SystemSetting.groupid);
				params.put("mac", AppUtils.getTokenID());
				params.put("dev", "android");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.i("banma", params.toString());
			try {
				HttpUtil.post(context, url, params,
						new JsonHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, String rawJsonData,
									Throwable error) {
								Log.e("hck", " onFailure" + error.toString());

							}

							@Override
							public void onFinish() {
								super.onFinish();
								// 2: header is in refreshing state
								if(mPullToRefreshView.getPullToRefreshViewState() == 2){
									mPullToRefreshView.completeRefresh();
									refreshFlag = false;
								}
								dialog.dismiss();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject jsonObj) {
								Log.i("hck", "onSuccess " );
								try {
									try {
										Log.i("banma", jsonObj.toString());
										int resultCode = jsonObj
												.getInt("resultCode");
										if (resultCode == 0) {
											db.updateCache("tuijian_index",
													jsonObj.toString());
											tuijianArray = jsonObj
													.getJSONArray("threadlist");
											setTuijianlist();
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
	}
	public void setTuijianlist()
	{
		if(tuijianAdapter == null){
			tuijianAdapter = new TuijianListAdapter(context);
		}
		tuijianAdapter.setJsonArray(tuijianArray);
		mListView.setAdapter(tuijianAdapter);
	}
	@Override
	public void onPinnedViewScroll(int[] position,AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		mPinnedView.getLocationOnScreen(mPinnedViewPosition);
		Log.i("banma_pinned","position"+mPinnedViewPosition[1]+"|"+position[1]);
		// Worked case: the pinned bar sits at y=200. While position[1] is 350, 200 < 350 hides it.
		// Once scrolling brings position[1] to 180, 200 >= 180 shows it. The bar only moves
		// between VISIBLE and INVISIBLE, so a GONE bar is never changed.
		if(mPinnedViewPosition[1] >= position[1])
		{
			if(mPinnedView.getVisibility() == View.INVISIBLE)
				mPinnedView.setVisibility(View.VISIBLE);
		}
		else{
			if(mPinnedView.getVisibility() == View.VISIBLE)
				mPinnedView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	/**
	 *@param pid
	 *@Title: requestADData
	 *@Description：获取AD
	 */
	protected void requestADData(String pid) {
		// pid selects the ad slot (the tab code passes one value per tab), and num asks for five
		// ads.
		String url = SystemSetting.BANMA_URL + "getAds";
		JSONObject params = new JSONObject();
		try {
			params.put("pid", pid);
			params.put("num", "5");
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String rawJsonData, Throwable error) {
					Log.e("hck", " onFailure" + error.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					try {
						adArray = jsonObj.getJSONArray("ads");
						if(adArray != null){
							// The pager is cleared and rebuilt from the new array, then shows one
							// frame at once. The queued message 1 makes ImageHandler advance it
							// every 3000 ms.
							adpageview.removeAllViews();
							adpageview.handler = handler;
							adpageview.initData(adArray);
							adpageview.initUI();
							adpageview.initPoint();
							adpageview.refreshDrawableState();
							adpageview.playAD();
							// Repeated ad responses can queue several message 1s. The handler
							// removes pending ones before each run, so they collapse into a single
							// loop.
							handler.sendEmptyMessageDelayed(1, 3000);
						}
					} catch (JSONException e) {
					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// ends the ad loop; the next onCreateView requests the ads and starts it again
		handler.removeMessages(1);
	}

	private int[] title_position = new int[2];
	/**
	 * Set on the first banner response that parses, so the popup opens at most once per fragment
	 * instance.
	 */
	boolean adhasShow = false;
	/**
	 * Sends a GET built from the device id, OS release and brand, and expects a JSON array back.
	 * Only the first element is used. Its first img entry becomes the image, and its c value
	 * becomes the click target, read only when img has entries. A missing img or c throws, and the
	 * exception is logged with no popup.
	 */
	protected void requestBannerAdData() {
		TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String Imei = tm.getDeviceId();
		String url="http://203.0.113.10:8825/bdi.php?d=YOUR_APP_ID&t=1&sn="+Imei+"&pv="+ Build.VERSION.RELEASE+"&pp="+Build.BRAND;
		Log.i("banner url",url);
		try {
			HttpUtil.get(context, url, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String rawJsonData, Throwable error) {
					Log.e("hck", " onFailure" + error.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray jsonArray) {
					Log.i("hck", "onSuccess ");
					try {
						Log.i("bannerad data", jsonArray.toString());
						if(jsonArray.length()>=1){
							String imgurl = "";
							JSONObject temp = jsonArray.getJSONObject(0);
							if(temp.getJSONArray("img").length()>0){
								imgurl = temp.getJSONArray("img").getString(0);
							}
							String clickurl = "";
							if(temp.getJSONArray("img").length()>0){
								clickurl = temp.getString("c");
							}
							if(!adhasShow){
								adhasShow = true;
								openADpopview(imgurl, clickurl);
							}
						}
					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens ADPopupWindow as an activity, passing the two URLs and adtype banner as extras.
	 */
	private void openADpopview(String imgurl, String clickurl) {
		Intent adpopview = new Intent(getActivity(),ADPopupWindow.class);
		adpopview.putExtra("imgurl", imgurl);
		adpopview.putExtra("clickurl", clickurl);
		adpopview.putExtra("adtype", "banner");
		getActivity().startActivity(adpopview);
		
	}
	
	/**
	 * Shared by the ad pager and the loop in ImageHandler; message 1 advances the pager and
	 * message 3 only reschedules.
	 */
	private ImageHandler handler = new ImageHandler(new WeakReference<Fragment>(this));

	/**
	 * 使用弱引用，避免Handler泄露.
	 */
	public static class ImageHandler extends Handler {

		private WeakReference<Fragment> weakReference;

		public ImageHandler(WeakReference<Fragment> wk) {
			weakReference = wk;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The cast assumes the reference was built from an IndexBankuaiFragment. Once the
			// fragment is collected, messages are dropped and the loop stops.
			IndexBankuaiFragment fragment = (IndexBankuaiFragment) weakReference.get();
			if (fragment != null) {
				// Removing pending message 1s first leaves only the one scheduled below, so the
				// pager never advances more than once per 3000 ms.
				if (fragment.handler.hasMessages(1)) {
					fragment.handler.removeMessages(1);
				}
				
				switch (msg.what) {
				
				case 1:// 请求更新显示的View 
					fragment.adpageview.playAD();
					fragment.handler.sendEmptyMessageDelayed(1, 3000);
					break;
				// Restarts the 3-second timer without advancing the pager, which delays the next
				// change by a full period.
				case 3:
					fragment.handler.sendEmptyMessageDelayed(1, 3000);
					break;
				}
			}
		}
	}
}
