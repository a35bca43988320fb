/*
 * Shows a paged, searchable list of gift packs in a fragment with a title bar. The list is filled
 * by POST requests to the server's mall list endpoint and by a page-1 copy cached in the local
 * database. onCreateView connects the search controls to goSearch, pull-to-refresh to onRefresh
 * and reaching the end of the list to next-page loading, then makes the first request. Each path
 * sets the shared fields page, searchStr, refreshFlag and hasMore before calling
 * requestGiftlistData, whose onFinish clears refreshFlag and isloading. A separate path fetches a
 * banner ad list and opens a popup activity once per fragment instance.
 */
package com.jalsaren.banma.index;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsaren.android.widget.ADPopupWindow;
import com.jalsaren.android.widget.MyListFragmentWithTitleBar;
import com.jalsaren.android.widget.MyTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.GiftListAdapter;
import com.jalsaren.android.widget.list.PullToRefreshListView;
import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.JSONArrayUtil;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListFragment extends
		MyListFragmentWithTitleBar implements
		PullToRefreshListView.OnPinnedViewScrollListener,PullToRefreshView.OnRefreshListener {
	
	View  rootView,searchcontent;
	View searchBtn;
	EditText searchtext;
	
	MyTabWidget tabWidget;
	GiftListAdapter listAdapter;
	PullToRefreshView mPullToRefreshView;

	PullToRefreshListView mListView;
	/**
	 * page is the 1-based page number sent with each request. Refresh and search reset it to 1,
	 * reaching the end of the list increments it, and a failed later page decrements it again.
	 */
	int listLen = 10,page = 1;
	String searchStr = "";
	/**
	 * Holds every row loaded so far: a page-1 reply replaces it and each later page is appended to
	 * it.
	 */
	JSONArray jsonArray = new JSONArray();
	long exitTime = 0;
	/**
	 * refreshFlag forces a network request even when rows are already held, hasMore stops
	 * end-of-list loading after a later page comes back empty, and isloading keeps onScroll from
	 * starting a second request while one is running.
	 */
	boolean refreshFlag = false,isOnBottom = false
			,hasMore = true,isloading = false
			;
    private View mPinnedView;
    private int[] mPinnedViewPosition;
	private int[] title_position = new int[2];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DBhelper(getActivity());
		rootView = inflater.inflate(R.layout.layout_listviewwithtitlebar,
				container, false);

		title = (TitleBar) rootView.findViewById(R.id.layout_title_bar);
		title.post(new Runnable() {
			@Override
			public void run() {
				// 使用不能立即得到
				title.getLocationInWindow(title_position);
			}
		});
		title.showHomeTitleBarWithText("礼包", null);
		title.showRightBtn(R.drawable.abc_ic_search, new View.OnClickListener() {
			public void onClick(View v) {
				// The same button toggles the bar: it shows the search bar when it is hidden and
				// hides it when it is on screen.
				if(!searchcontent.isShown()) {
					showSearch();
				} else {
					hideSearch();
				}
			}
		});
		searchcontent = rootView.findViewById(R.id.searchcontent);
		searchtext = (EditText) rootView.findViewById(R.id.searchtext);
		searchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
			    // The IME search action and a hardware Enter key both start a search; any other
			    // action returns false so the default editor handling still runs.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH
			      || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			    	goSearch();
			    	handled = true;
			    }
			    return handled;
			}
		});
		searchBtn = rootView.findViewById(R.id.searchbtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goSearch();
			}
		});
		
		mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.index_scrollView);
		mPullToRefreshView.setRefreshListener(this);
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.commonlist);
		listAdapter = new GiftListAdapter(getActivity());
		mListView.setAdapter(listAdapter);
    	// PauseOnScrollListener forwards every event to the inner listener, and with both flags
    	// false it never pauses image loading while scrolling or flinging.
    	mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, false, new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch(scrollState)
                        {
                          case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            break;
                          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        	  searchcontent.getVisibility();
                            break; 
                          case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        	  // Starting a touch scroll hides an open search bar.
                        	  if(searchcontent.getVisibility() == View.VISIBLE){
                        		  hideSearch();
                        	  }
                            break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    	// load the next page once the end of the list is visible
                    	if((firstVisibleItem+visibleItemCount == totalItemCount) && hasMore && !isloading){
                    		isOnBottom = true;
                    		refreshFlag = true;
                    		page++;
                    		// The footer shows its loading state before the request is made, and
                    		// onFinish clears it.
                    		mListView.setLoading();
                    		requestGiftlistData();
                    	}else{
                    		isOnBottom = false;
                    	}
                    }
                })
                );
		// First load; it may draw the cached page 1 before the network reply arrives.
		requestGiftlistData();
		return rootView;
	}
	
	/**
	 * 弹出广告
	 */
	private void openADpopview(){
		 // Opens the ad popup activity with a fixed image address and the popview type; the
		 // two-argument overload below also passes a click address.
		 Intent adpopview=new Intent(getActivity(),ADPopupWindow.class);
		 String imgurl = "http://ubmcmm.baidustatic.com/media/v1/0f000FhisEHVGpD0nIsP76.jpg";
		 String adtype = "popview";
		 adpopview.putExtra("imgurl", imgurl);
		 adpopview.putExtra("adtype", adtype);
		 getActivity().startActivity(adpopview); 
	}
	
	@Override
	public void onRefresh() {
		refreshFlag = true;
		// hasMore is set to true again so that end-of-list loading resumes even if an earlier page
		// came back empty.
		hasMore = true;
		page = 1;
		requestGiftlistData();
	}
	
	public void goSearch(){
		refreshFlag = true;
		hasMore = true;
		page = 1;
		// The text read here is sent with every later page request until the next search, so
		// paging stays within the same search results.
		searchStr = searchtext.getText().toString();
		requestGiftlistData();
	}
	
	/**
	 * Rebinds the held rows when some exist and no refresh is pending; otherwise it shows the
	 * cached page 1 (when page is 1) and then posts a request for the current page.
	 */
	protected void requestGiftlistData() {
		// The in-memory list is reused only when it is non-empty and no refresh is pending;
		// refreshFlag is cleared in onFinish.
		if (jsonArray.length() != 0 && (!refreshFlag)) {
			setlistContent();
		} else {
			// Only one cache key is used for every search, so page 1 of any search first shows the
			// last stored page-1 reply until the network answer replaces it.
			String jsonObjStr = db.queryCache("giftlist_index");
			if(page ==1 && !"".equals(jsonObjStr)){
        		try {
        			// A cache entry that fails to parse is only logged, and the network request
        			// still goes ahead.
        			jsonArray = new JSONObject(jsonObjStr).getJSONArray("malllist");
        			setlistContent();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dialog.show();
			// isloading is set before the post so that onScroll cannot queue another page in the
			// meantime.
			isloading =true;
			// Captures the page this request is for, because page may change before the reply
			// arrives. Example: page 3 is requested, the user pulls to refresh and page becomes 1,
			// so the page-3 reply fails the check and is ignored.
			final int reqPage = page;
	    	String url = SystemSetting.BANMA_URL + "mall/list";
			    JSONObject params = new JSONObject();
			    try {
					// The page number is sent as a string, along with the search text, the token
					// ID and the platform.
					params.put("page",String.valueOf(page));
				    params.put("sname", searchStr);
				    params.put("mac", AppUtils.getTokenID());
					params.put("dev", "android");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			    Log.i("banma", params.toString());
			    try {
					HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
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
									// A non-zero resultCode leaves the list unchanged and rolls
									// a later page back; onFinish still resets the loading state.
									if(resultCode == 0){
										// A page-1 reply replaces the list and overwrites the
										// cached copy; later pages are added to the end.
										if(page == 1){
											db.updateCache("giftlist_index", response.toString());
											jsonArray =response
													.getJSONArray("malllist");
										}else{
											// An empty later page ends paging. page keeps that
											// empty page number until the next refresh or search
											// resets it.
											if(response.getJSONArray("malllist").length() == 0){
												hasMore = false;
												mListView.setNoMoreData(true);
											}else{
												jsonArray = JSONArrayUtil.joinJSONArray(jsonArray,response.getJSONArray("malllist"));
											}
										}
										setlistContent();
							        }else if (page == reqPage && page > 1) {
							        	page--;
							        }
							    } catch (JSONException e) {
									Log.e("hck",e.toString());
								}
					        } catch (Exception e) {
				            	Log.e("hck",e.toString());
				            }
					    }
					    @Override
						public void onFinish() {
							super.onFinish();
							// Completes the pull-to-refresh animation only when the view reports
							// this state, so scroll loads and searches leave the header untouched.
							if(mPullToRefreshView.getPullToRefreshViewState() == 2){
								mPullToRefreshView.completeRefresh();
							}
							// the next onCreateView rebinds the list instead of fetching this page again
							refreshFlag = false;
							mListView.setLoadMoreComplete();
							isloading = false;
							dialog.dismiss();
						}
					    @Override
					    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					        Log.e("hck", " onFailure"+throwable.toString());
					        // Rolls back a failed later page so the next end-of-list scroll asks
					        // for it again. Example: page 3 fails, page returns to 2, and the next
					        // scroll increments it to 3 again.
					        if (page == reqPage && page > 1) {
					        	page--;
					        }
					    }
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		}
	}
	
	public void setlistContent(){
		// The adapter always receives the whole accumulated array, not only the newest page.
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPinnedViewScroll(int[] position, AbsListView view, int firstVisibleItem, 
			int visibleItemCount, int totalItemCount) {
		// Shows the pinned view while its stored vertical position is at or below the reported
		// one, and hides it otherwise; checking the current visibility first avoids redundant
		// setVisibility calls.
		if ( ( mPinnedViewPosition[ 1 ] >= position[ 1 ] ) ) {
            if ( mPinnedView.getVisibility() == View.INVISIBLE ) {
                mPinnedView.setVisibility( View.VISIBLE );
            }
        } else {
            if ( mPinnedView.getVisibility() == View.VISIBLE ) {
                mPinnedView.setVisibility( View.INVISIBLE );
            }
        }
	}
	
    public void showSearch(){
    	if(!searchcontent.isShown()){
			// Slides the bar down from one full height above its place to its place over 500 ms.
			// Visibility is set right after the animation starts so the bar is drawn while it
			// moves.
			TranslateAnimation mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 
					0.0f,
					Animation.RELATIVE_TO_SELF, 
					0.0f, Animation.RELATIVE_TO_SELF, 
					-1.0f,
					Animation.RELATIVE_TO_SELF, 
					0.0f); 
			mShowAction.setDuration(500);
			searchcontent.startAnimation(mShowAction);
			searchcontent.setVisibility(View.VISIBLE);
    	}
	}
	public void hideSearch(){
		if(searchcontent.isShown()){
			// Slides the bar up by its own height; it becomes GONE only when the animation ends,
			// so it stays drawn while moving out.
			TranslateAnimation mHiddenAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
			mHiddenAction.setDuration(500);
			mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					searchcontent.setVisibility(View.GONE);
				}
			});
			searchcontent.startAnimation(mHiddenAction);
		} 
	}
	
	protected void requestBannerAdData(){
		
    	// The telephony device ID is read here and sent in the query, together with the OS release
    	// and the device brand.
    	String Imei = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    	String url = "http://203.0.113.10:8825/bdi.php?d=AD_APP_ID"
				+ "&t=2"
				+ "&sn="+Imei
				+ "&pv="
				+ Build.VERSION.RELEASE
				+ "&pp="
				+ Build.BRAND;;
		Log.i("banner url",url);
		try {
			HttpUtil.get(context, url, new JsonHttpResponseHandler(){
				@Override
			    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			        Log.i("hck", "onSuccess ");
					try {
						Log.i("bannerad data",response.toString());
						// Only the first ad object is used. Its first img entry becomes the image
						// and its c field the click address, and both stay empty when img has no
						// entries.
						if(response.length()>=1){
							String imgurl = "";
							JSONObject temp = response.getJSONObject(0);
							if(temp.getJSONArray("img").length()>0){
								imgurl = temp.getJSONArray("img").getString(0);
							}
							String clickurl = "";
							if(temp.getJSONArray("img").length()>0){
								clickurl = temp.getString("c");
							}
							// adhasShow lets the popup open only once per fragment instance, even
							// if banner data is fetched again.
							if(!adhasShow)
							{
								adhasShow = true;
								openADpopview(imgurl,clickurl);
							}
						}
				    } catch (Exception e) {
		            	Log.e("hck",e.toString());
		            }
			    }
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	Log.e("hck", " onFailure"+throwable.toString());
			    }
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	boolean adhasShow = false;
	/**
	 * 弹出广告
	 */
	private void openADpopview(String imgurl,String clickurl){
		 // Passes the image and click addresses to the popup activity and marks it with the
		 // popview type.
		 Intent adpopview=new Intent(getActivity(),ADPopupWindow.class);
		 adpopview.putExtra("imgurl", imgurl);
		 adpopview.putExtra("clickurl", clickurl);
		 adpopview.putExtra("adtype", "popview");
		 getActivity().startActivity(adpopview); 
	}
}
