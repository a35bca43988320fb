/*
 * Shows a forum thread, a portal article or any other page in an embedded WebView, picked by the
 * "contenttype" intent extra, and turns in-page links into native screens. onCreate reads the
 * extras, builds the title bar and WebView, installs a WebViewClient that intercepts every
 * navigation, then calls loadPage. For threads and articles, http(s) links go through
 * openBanmaURL, which matches fixed site prefixes and opens a new instance of this activity, a
 * reply popup or a message popup. App-scheme reply links open the reply popup, but only when
 * logged in. A reply that comes back with result code 10000 makes the page reload its comments
 * through JavaScript.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalsaren.android.widget.AppFileDownUtils;
import com.jalsaren.android.widget.FeedbackPopupWindow;
import com.jalsaren.android.widget.PMPopupWindow;
import com.jalsaren.android.widget.SharePopupWindow;
import com.jalsaren.android.widget.SwipeBackBaseActivityWithDialog;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends SwipeBackBaseActivityWithDialog {
	String TAG="smartcity";
	boolean From_Index=false;
	TitleBar titlebar; 
	WebView webView;
	/**
	 * Values used by this class are "thread", "article", "ad" and "outlink"; any value other than
	 * "thread" or "article" is loaded from the "url" extra.
	 */
	String contenttype;//内容类型，判断要显示的页面，帖子，文章，外链等
	String contentid;//内容id，帖子id
	String threadid="";//帖子所在版块id
	LinearLayout webViewll;
	String adurl="";
	boolean isFav=false;
	View feedback_rl;
	String typeid="0";
	String aid="";
	/**
	 * Filled by onReceivedTitle with the page title and passed to the share popup, so it stays
	 * empty until the page reports a title.
	 */
	String shareTitle="";//分享标题
	String sharecontent="";//分享内容
	int backdeep=0;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();//得到一系列参数
		contenttype=intent.getStringExtra("contenttype");
		contentid=intent.getStringExtra("contentid");
		// Only threads and articles carry these extras; other types keep the field defaults.
		if("thread".equals(contenttype)){
			threadid=intent.getStringExtra("threadid");
		}
		if("article".equals(contenttype)){
			threadid=intent.getStringExtra("threadid");
			typeid =intent.getStringExtra("typeid");
			aid=intent.getStringExtra("aid");
		}
		setContentView(R.layout.webviewactivity_layout);
		webViewll=(LinearLayout)findViewById(R.id.webviewll);
		// The WebView is built in code and added to the container, so onDestroy must remove and
		// destroy it by hand.
		webView=new WebView(this.getApplicationContext());
		webViewll.addView(webView);
		webView.setVerticalScrollBarEnabled(true); //滚动条样式设置
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		feedback_rl=findViewById(R.id.feedback_rl);
		// The comment bar is shown for every content type except "ad".
		if(!"ad".equals(contenttype)){
			feedback_rl.setVisibility(View.VISIBLE);
		}
		titlebar=(TitleBar)findViewById(R.id.layout_title_bar);
		//判断并显示、加载titlebar
		if("thread".equals(contenttype)||"article".equals(contenttype)){
			// Threads and articles get a share button; the popup is sent the thread id ("tid") or
			// article id ("aid") from the launching intent, plus whatever title the page has
			// reported so far.
			titlebar.showCommonTitleBar("", R.drawable.back, new MyWebViewAction(),R.drawable.banma_lt, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//弹出分享窗口
					Intent popView = new Intent(WebViewActivity.this,SharePopupWindow.class);
					if("thread".equals(contenttype)){
						popView.putExtra("id",getIntent().getStringExtra("contentid"));
						popView.putExtra("type","tid");
					}
					if("article".equals(contenttype)){
						popView.putExtra("id",getIntent().getStringExtra("aid"));
						popView.putExtra("type","aid");
					}
					popView.putExtra("title",shareTitle);
					startActivity(popView);
				}
			});
		}else{
			// Other pages get only a close button and no right-hand action.
			titlebar.showCommonTitleBar("", R.drawable.close, new MyWebViewAction(),0,null);
		}
		webView.setHorizontalScrollBarEnabled(false);//水平不显示
		context=this;
		webView.getSettings().setJavaScriptEnabled(true);//开启javascript
		webView.getSettings().setSupportZoom(false);//禁止缩放
		webView.getSettings().setUseWideViewPort(true);
		//自定义agent
		String ua=webView.getSettings().getUserAgentString();
		// Appends a marker to the default user agent, so every request from this view can be told
		// apart from a plain browser.
		webView.getSettings().setUserAgentString(ua+"; banmaWebview_android");
		WebViewClient wvc=new  WebViewClient(){ 
			//是否在当前页面跳转
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("banma",url);
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					Log.i("banma",url);
					if("thread".equals(contenttype)||"article".equals(contenttype)){
						openBanmaURL(url);
					}else{
						// The check ignores case and surrounding spaces, so a link ending in ".APK
						// " also starts a download; the download is named with the current time in
						// milliseconds.
						if(url.toLowerCase().trim().endsWith(".apk")){//下载apk的自动安排
							Toast.makeText(WebViewActivity.this, "开始下载", Toast.LENGTH_SHORT).show();
							AppFileDownUtils appDown=new AppFileDownUtils(WebViewActivity.this,null,url,System.currentTimeMillis()+"");
							appDown.start();
						}else{
							view.loadUrl(url);
						}
					}
				}else if(url != null && url.startsWith("banmaapp://")) {
					// Reply links need a logged-in user; otherwise the login screen opens and the
					// link is ignored.
					if("login".equals(SystemSetting.loginStatus)){
						if(url.startsWith("banmaapp://reply")) {
							Log.i("banma",url+contentid);
							// Drops the 16-character reply prefix plus the character after it,
							// then splits the rest on "/": the rest "a/12/Tom" gives rid "12" and
							// the name "Tom", URL-decoded.
							String tempurl =url.substring(17);
							Log.i("banma",tempurl);
							String[] temparray=tempurl.split("/");
							Log.i("banma",temparray.length+"");
							Intent feedbackPopView = new Intent(WebViewActivity.this,FeedbackPopupWindow.class);
							feedbackPopView.putExtra("fid",threadid);//回复 
							feedbackPopView.putExtra("tid",contentid);
							feedbackPopView.putExtra("rid",temparray[1]);
							feedbackPopView.putExtra("type",contenttype);//回复类型，评论是ad，帖子是thread
							feedbackPopView.putExtra("typeid",typeid);
							if(temparray.length==3&&!"".equals(temparray[2])){
								try {
									feedbackPopView.putExtra("name",URLDecoder.decode(temparray[2],"UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							// Started for a result so that onActivityResult can reload the
							// comments once a reply is posted.
							startActivityForResult(feedbackPopView, SystemSetting.FEEDBACKCODE);
						}else if(url.startsWith("banmaapp://delreply")){
							
						}
					}else{
						//登陆界面
						openLoginActivity("");
					}
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// The loading dialog opened in onPageStarted is closed here, so every page start
				// is paired with a dismiss.
				DismissLoadingDialog();
				super.onPageFinished(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoadingDialog("");
				super.onPageStarted(view, url, favicon);
			}
		};
		webView.setWebViewClient(wvc);
		
		WebChromeClient wcc=new WebChromeClient(){
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				shareTitle=title;
				sharecontent=title;
			} 
		};
		webView.setWebChromeClient(wcc);
		
		loadPage();
	}
	/**
	 * 加载页面
	 */
	public void loadPage(){
		// Thread pages pass the user's token so the server can identify the logged-in user.
		if("thread".equals(contenttype)){
			webView.loadUrl("https://bbs.portal-site.example/forum.php?mod=banmaapp&tid="+contentid+"&token="+SystemSetting.token);
		}else if("article".equals(contenttype)){
			webView.loadUrl("http://www.portal-site.example/article-"+aid+"-1.html");
		}else{
			// For any other type, the address comes straight from the "url" extra and is kept in
			// adurl.
			adurl=getIntent().getStringExtra("url");
			webView.loadUrl(adurl);
		}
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
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the view before destroy so the WebView is no longer held by the layout.
		webViewll.removeAllViews();
		webView.removeAllViews();
		webView.destroy();
	}
	public class WebViewTestAction implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Runs the page's showins() JavaScript function in the loaded page.
			webView.loadUrl("javascript:showins()");
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The comments reload only when the reply popup finishes with code 10000; every other
		// result is left to the superclass.
		if(requestCode==SystemSetting.FEEDBACKCODE&&resultCode==10000){
			//调用webview中评论加载方法  evaluate接口的回调函数为 load_comment
			webView.loadUrl("javascript:load_comment(0)");
		}
	}
	/**
	 * Opens the reply popup with rid "0", so it replies to the thread or article itself rather
	 * than to a comment.
	 */
	public void onClick(View v){
		switch(v.getId()){
			case R.id.feedback_rl: //点击评论框
		        Intent feedbackPopView = new Intent(this,FeedbackPopupWindow.class);
		        feedbackPopView.putExtra("fid",threadid);//回复 
		        feedbackPopView.putExtra("tid",contentid);
		        feedbackPopView.putExtra("rid","0");
		        feedbackPopView.putExtra("type",contenttype);//回复类型，评论是ad，帖子是thread
		        feedbackPopView.putExtra("typeid",typeid);
				// Only thread replies come back through onActivityResult and reload the comments;
				// for articles and ads the popup is started without a result.
				if("thread".equals(contenttype)){//帖子是针对楼主的评论
					startActivityForResult(feedbackPopView, SystemSetting.FEEDBACKCODE);
				}else{//广告和文章是这里的评论
					startActivity(feedbackPopView);
				}
				break;
		}
	}
	public class MyWebViewAction implements  View.OnClickListener{
		@Override
		public void onClick(View v) {
			goback();
		}
    }
	
	/**
	 * app网址跳转
	 * @param url
	 */
	private void openBanmaURL(String url) {
		String TIEZI_1="http://bbs.portal-site.example/forum.php?mod=viewthread&tid=";
		String TIEZI_2="http://bbs.portal-site.example/thread-";
		String LIBAO_1="http://www.portal-site.example/mall/";
		String WENZHANG_1="http://www.portal-site.example/article-";
		String BANKUAI_1="http://bbs.portal-site.example/forum-";
		String HUIFU_1="http://bbs.portal-site.example/forum.php?mod=post&action=reply&fid=";
		String ZHANNEIXIN_1="http://bbs.portal-site.example/home.php?mod=spacecp&ac=pm&op=showmsg&handlekey=showmsg_";
		String temp_url ="";
		int temp_index=-1;
		if(url.startsWith(TIEZI_1)) {//单个帖子页面
			temp_url=url.substring(TIEZI_1.length());
			// The id runs up to the first "&": the rest "123&extra=1" gives "123", and with no "&"
			// the whole rest is used.
			temp_index=temp_url.indexOf("&");
			String tieziid=temp_index<0?temp_url:temp_url.substring(0,temp_index);
			Log.i("banma",tieziid);
			openTiezi(tieziid,"0");
		}else if(url.startsWith(TIEZI_2)){//单个帖子页面
			temp_url=url.substring(TIEZI_2.length());
			// For the rest "123-1-1.html" the id before the first "-" is "123".
			temp_index=temp_url.indexOf("-");
			String tieziid=temp_url.substring(0,temp_index);
			openTiezi(tieziid,"0");
		}else if(url.startsWith(LIBAO_1)){//礼品兑换页面
			temp_url=url.substring(LIBAO_1.length());
			temp_index=temp_url.indexOf(".");
			temp_url.substring(0,temp_index);
		}else if(url.startsWith(WENZHANG_1)){//文章页面
			temp_url=url.substring(WENZHANG_1.length());
			temp_index=temp_url.indexOf("-");
			String wenzhangid=temp_url.substring(0,temp_index);
			openWenzhang(wenzhangid);
		}else if(url.startsWith(BANKUAI_1)){//论坛版块页面
			temp_url=url.substring(BANKUAI_1.length());
			temp_index=temp_url.indexOf("-");
			 temp_url.substring(0,temp_index);
		}else if(url.startsWith(HUIFU_1)){//回复帖子页面  楼中楼回复帖子页面
			temp_url=url.substring(HUIFU_1.length());
			temp_index=temp_url.indexOf("&");
			// For the rest "7&tid=99&page=2", the section id is "7" and the thread id after
			// "&tid=" is "99".
			String bankuaiid=temp_url.substring(0,temp_index);
			temp_index=temp_url.indexOf("&tid=");
			String tieziid=temp_url.substring(temp_index+5).split("&")[0];
			openHuifu(bankuaiid,tieziid);
		}else if(url.startsWith(ZHANNEIXIN_1)){//站内信打开窗口
			temp_url=url.substring(ZHANNEIXIN_1.length());
			temp_index=temp_url.indexOf("&");
			// The user id runs up to the first "&", or is the whole rest when there is none.
			String uid=temp_index<0?temp_url:temp_url.substring(0,temp_index);
			openZhanneixin(uid);
		}else{//跳转到外链
			openOutlink(url);
		}
	}
	
	/**
	 * 站内信
	 * @param uid
	 */
	private void openZhanneixin(String uid) {
		Intent intent=  new Intent(this,PMPopupWindow.class);
		intent.putExtra("uid",uid);
		startActivity(intent);
	}
	
	/**
	 * 打开文章
	 * @param wenzhangid
	 */
	private void openWenzhang(String wenzhangid) {
		Intent  webIntent = new Intent(this,WebViewActivity.class);
		// Opens as an article with empty thread and content ids and typeid "0", so its comment bar
		// and share button work on the article id alone.
		webIntent.putExtra("contenttype","article");
		webIntent.putExtra("aid",wenzhangid);
		webIntent.putExtra("threadid","");
		webIntent.putExtra("contentid","");
		webIntent.putExtra("typeid","0");
		startActivity(webIntent);
	}
	private void openTiezi(String tid,String fid) {
		Intent  webIntent = new Intent(this,WebViewActivity.class);
		webIntent.putExtra("contenttype","thread");
		// openBanmaURL always passes "0" as the section id here.
		webIntent.putExtra("threadid",fid);
		webIntent.putExtra("contentid",tid);
		startActivity(webIntent);
	}
	
	/**
	 * 打开楼中楼回复框
	 */
	public void openHuifu(String fid,String tid) {
		Intent feedbackPopView = new Intent(this,FeedbackPopupWindow.class);
        feedbackPopView.putExtra("fid",fid);
        feedbackPopView.putExtra("tid",tid);
        feedbackPopView.putExtra("rid","0");
        // Always sent as a thread reply to the thread itself (rid "0"), whatever this page's own
        // content type is.
        feedbackPopView.putExtra("type","thread");
        feedbackPopView.putExtra("typeid",typeid);
        startActivityForResult(feedbackPopView, SystemSetting.FEEDBACKCODE);
	}
	
	/**
	 * 打开外链页面
	 * @param outlink
	 */
	private void openOutlink(String outlink) {
		Intent  webIntent = new Intent(this,WebViewActivity.class);
		webIntent.putExtra("contenttype","outlink");
		webIntent.putExtra("url",outlink);
		startActivity(webIntent);
	}
	
	/**
	 * 打开登陆框
	 */
	public void openLoginActivity(String from){
		// Opens the login screen by action string rather than by class; onActivityResult here does
		// not act on its result code.
		Intent login =new Intent("com.jalsaren.banma.login.LoginActivity");
		login.putExtra("from", from);
		login.putExtra("type", "login");
		startActivityForResult(login, SystemSetting.LOGINACTIVITYCODE);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the whole screen instead of going back through the WebView's page
		// history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        goback();
		}
		return false;
	}
	
	public void goback(){
		// Closes this activity; the title bar's back or close button and the back key both end
		// here.
		finish();
	}


}
