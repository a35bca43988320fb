/*
 * Shows one task's detail page in a WebView and, beside it, a single action button whose label and
 * request depend on the task's state. onCreate reads the task id from the Intent, sets up the
 * title bar and WebView, then starts two independent loads: getMissionInfo asks the server for the
 * task's flags, and loadPage opens the detail page. When the flags come back with resultCode "0",
 * initOptContent wires the button to missionOpt, which posts apply, del or draw and reports the
 * outcome in a tip dialog. Back presses walk the WebView history through goback, bounded by
 * backdeep.
 */
package com.jalsaren.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.jalsaren.android.widget.Progressbar;
import com.jalsaren.android.widget.SharePopupWindow;
import com.jalsaren.android.widget.SwipeBackBaseActivityWithDialog;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewWithOpActivity extends SwipeBackBaseActivityWithDialog{
	
	TextView progresslable;
	Progressbar progressbar;
    TitleBar titlebar;
    WebView webView;
    String TAG = "banma";
    String contenttype,contentid;
    boolean From_Index=false,isFav = false;
    View opcontent,progresscontent;
    Button mission_operation_btn;
    TextView missionlable;
    String adurl = "";
    String sharecontent = "";
    
    //返回次数
    int backdeep = 0;
    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Both extras may be absent; contentid is passed on unchecked to the info request, the
        // page URL and every later task action.
        contenttype = getIntent().getStringExtra("contenttype");
        contentid = getIntent().getStringExtra("contentid");
        
        setContentView(R.layout.webviewwithoperation_layout);
        
        progresslable = (TextView) findViewById(R.id.progresslable);
        progressbar = (Progressbar) findViewById(R.id.missioning_bar);
        mission_operation_btn = (Button) findViewById(R.id.mission_operation_btn);
        missionlable = (TextView) findViewById(R.id.misson_operation_num);
        opcontent = findViewById(R.id.operationcontent);
        progresscontent = findViewById(R.id.mission_progress);
        
    	titlebar = (TitleBar) findViewById(R.id.layout_title_bar);
    	// The left icon routes through MyWebViewAction to goback, the same path as the hardware
    	// back key; the right icon opens the share screen as a separate activity.
    	titlebar.showCommonTitleBar("任务详情",R.drawable.back, new MyWebViewAction(),R.drawable.banma_lt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startActivity(new Intent(WebViewWithOpActivity.this, SharePopupWindow.class));
            }
        });
        
        webView = (WebView) findViewById(R.id.authnet_webview);
        webView.setHorizontalScrollBarEnabled(false);
        context = this;
        WebSettings ws = webView.getSettings();
    	ws.setJavaScriptEnabled(true);
    	ws.setSupportZoom(false);
    	ws.setUseWideViewPort(true);
    	String ua = webView.getSettings().getUserAgentString();
        // Appends a marker to the default user agent so pages can tell they are running inside
        // this app's WebView.
        webView.getSettings().setUserAgentString(ua+"; banmaWebview_android");
    	WebViewClient wvc = new WebViewClient(){

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			Log.i("banma",url);
    			// Returning false lets the WebView load every link itself instead of handing it to
    			// another app.
    			return false;
    		}

    		@Override
    		public void onPageFinished(WebView view, String url) {
    			DismissLoadingDialog();
    			super.onPageFinished(view, url);
    		}

    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			// The loading dialog opened here is closed in onPageFinished, so each page load is
    			// wrapped in one show/dismiss pair.
    			showLoadingDialog("");
    			super.onPageStarted(view, url, favicon);
    		}
    		
    	};
    	
    	webView.setWebViewClient(wvc);
    	WebChromeClient wcc = new WebChromeClient(){
    		@Override
    		public void onReceivedTitle(WebView view, String title) {
    			super.onReceivedTitle(view, title);
    			// The latest page title becomes the text kept for sharing.
    			sharecontent = title;
    		}
    		
    	};
    	webView.setWebChromeClient(wcc);
    	// The info request is asynchronous, so the page load starts at once and either may finish
    	// first.
    	getMissionInfo(contentid);
    	loadPage(contentid);
    }
    
    /**
     * The three flags share one button and are checked in order apply, del, reward, so a later
     * true flag replaces the label and listener set by an earlier one; with allowDel and
     * allowReward both "1" the button claims the reward. The panel is only made visible here, when
     * some flag is "1".
     */
    public void initOptContent(JSONObject minfo){
    	try {
			missionlable.setText(minfo.getInt("taskPop")+"");
			if("1".equals(minfo.getString("allowApply"))){
				opcontent.setVisibility(View.VISIBLE);
				mission_operation_btn.setText("接任务");
				mission_operation_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						missionOpt(contentid,"apply");
					}
				});
	        }
			if("1".equals(minfo.getString("allowDel"))){
				opcontent.setVisibility(View.VISIBLE);
				mission_operation_btn.setText("放弃任务");
				mission_operation_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						missionOpt(contentid,"del");
					}
				});
				progresscontent.setVisibility(View.VISIBLE);
				progresslable.setText(minfo.getString("taskMsg"));
				// Drops the first six characters of taskMsg and strips percent signs before
				// parsing; a message whose seventh character onward reads "45%" gives progress 45.
				String progress = minfo.getString("taskMsg").substring(6).replaceAll("%", "");
				progressbar.setProgress(Integer.parseInt(progress));
				progressbar.invalidate();
	        }
			if("1".equals(minfo.getString("allowReward"))){
				opcontent.setVisibility(View.VISIBLE);
				mission_operation_btn.setText("领取奖励");
				mission_operation_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						missionOpt(contentid,"draw");
					}
				});
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void loadPage(String mid){
    	// The user id, task id and device token are concatenated into the query string as they
    	// are, without URL encoding.
    	String url = "https://api.tasks.example/taskdetail?uid="+SystemSetting.userid+"&taskid="+mid+"&mac="+AppUtils.getTokenID()+"&dev=android";
		webView.loadUrl(url);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
	}
    @Override
    protected void onStop() {
    	super.onStop();
    	
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	public void onClick(View v) {
		
	}
    
    public class MyWebViewAction implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			goback();
		}
		
    }
    /**
     * Runs the page's own showins JavaScript function, which works only because JavaScript is
     * enabled in onCreate.
     */
    public class WebViewTestAction implements View.OnClickListener {
		
    	@Override
    	public void onClick(View v) {
    		webView.loadUrl("javascript:showins()");
    	}
    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key press goes through goback, which either steps back in history or
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	goback();
        }
        return false;
    }
    
    /**
     * With backdeep at 0 and history available, the first press goes back and sets it to 1, the
     * second goes back and sets it to 2, and the third finishes even if more history remains; with
     * no history the first press finishes.
     */
    public void goback(){
    	if( (!webView.canGoBack()) || backdeep >=2)//在回退过程中发现开始页面时执行finish
    		finish();
    	else{
    		backdeep++;
    		webView.goBack();
    	}
    }
    
    /**
     * Posts the task id, login token, device token and platform as JSON; only a reply whose
     * resultCode is "0" updates the action panel, while failures and other codes are just logged.
     */
    public void getMissionInfo(String missionid){
    	String url = SystemSetting.BANMA_URL+"task/detail";
    	JSONObject params = new JSONObject();
    	try {
    		params.put("taskid", missionid);
    		params.put("token", SystemSetting.token);
    		params.put("mac", AppUtils.getTokenID());
    		params.put("dev", "android");
    	} catch (JSONException e1) {
    		e1.printStackTrace();
    	}
    	Log.i("banma","taskid=" + missionid);
    	try {
    		HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
    			@Override
    			public void onFailure(int code, Header[] headers, String rawJsonData,
    					Throwable throwable) {
    				Log.e("hck", " onFailure" + throwable.toString());
    			}
    			@Override
    			public void onFinish() {
    				super.onFinish();
    			}
    			@Override
    			public void onSuccess(int code, Header[] headers, JSONObject jsonObj) {
    				Log.i("banma", jsonObj.toString());
    				try {
    					if("0".equals(jsonObj.getString("resultCode"))){
    						initOptContent(jsonObj);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    		});
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * type becomes the last path segment of the endpoint, matching the values "apply", "del" and
     * "draw" that initOptContent passes in.
     */
    public void missionOpt(String missionid,final String type){
    	String url = SystemSetting.BANMA_URL+"task/"+type;
    	JSONObject params = new JSONObject();
    	try {
    		params.put("taskid", missionid);
    		params.put("token", SystemSetting.token);
    		params.put("mac", AppUtils.getTokenID());
    		params.put("dev", "android");
    	} catch (JSONException e1) {
    		e1.printStackTrace();
    	}
    	Log.i("banma","taskid=" + missionid);
    	try {
    		HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
    			@Override
    			public void onFailure(int code, Header[] headers, String rawJsonData,
    					Throwable throwable) {
    				Log.e("hck", " onFailure" + throwable.toString());
    			}
    			@Override
    			public void onFinish() {
    				super.onFinish();
    			}
    			@Override
    			public void onSuccess(int code, Header[] headers, JSONObject jsonObj) {
    				Log.i("banma", jsonObj.toString());
    				try {
    					if("0".equals(jsonObj.getString("resultCode"))){
    						// On success the dialog text depends on type; the action panel is not
    						// refreshed afterwards, so the button keeps its old label until the
    						// task info is loaded again.
    						if("apply".equals(type))
    							showTipDialog("成功","您已接受该任务");
    						else if("draw".equals(type))
    							showTipDialog("成功","您已领取奖励");
    						else if("del".equals(type))
    							showTipDialog("成功","您已放弃该任务");
    					}else{
   							// Any non-zero resultCode shows the server's msg field; if msg is
   							// missing, the JSONException is printed and no dialog appears.
   							showTipDialog("任务失败", jsonObj.getString("msg"));
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    		});
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    }
    
}
