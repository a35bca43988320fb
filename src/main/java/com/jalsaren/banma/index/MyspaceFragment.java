package com.jalsaren.banma.index;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.android.widget.CircleBitmapDisplayer;
import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.android.widget.ReboundScrollView;
import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.myspace.MyspaceEditorActivity;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyspaceFragment extends MyListFragment implements ReboundScrollView.ScrollViewListener {
	View rootView ;
	View myspace_actionbar ;
	TextView myspace_actionbar_setting ;
	TextView  username,usergroup,usersign,signtext,userfatie, userhuifu ,versiontext;
	ImageView usericon,usericon_copy,actionbar_icon;
	View myspace_content_thread ,myspace_content_info,signBtn,myspace_actionbar_bg ;
	ReboundScrollView myspace_content ;
	RelativeLayout rootContent;
	
	/**
	 * Each two-element array is filled by getLocationInWindow, and index 1 holds the view's window
	 * y in pixels.
	 */
	int actionbar_icon_position[] = new int[2];
	int icon_position[] = new int[2] ;
	int myspace_content_thread_position[] = new int[2] ;
	int myspace_actionbar_position[] = new int[2] ;
	/**
	 * Draws the avatar as a circle with no memory or disk cache, so each call fetches the image
	 * again.
	 */
	DisplayImageOptions circleOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_error)
				 .cacheInMemory(false).cacheOnDisk(false).displayer(new CircleBitmapDisplayer())
				 .bitmapConfig(Bitmap.Config.RGB_565).build();
	private String iconpath;
	/**
	 * Set on every scroll event and read by the touch listener, so it is 0 until the first scroll.
	 */
	float pos_y;
	/**
	 * Collapse range in pixels, 170dp, over which the header moves from expanded to collapsed.
	 */
	int distance ;
	/**
	 * Last scroll offset seen while the thread section was still below pos_y; restored to pin the
	 * scroll once it reaches that line.
	 */
	private int scrollY = 0;
	boolean ismoving = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DBhelper(this.getActivity());
		// Converted once here, using context from the parent class.
		distance = (int) AppUtils.dpToPx(context, 170) ;
		rootView = inflater.inflate(R.layout.fragment_myspace,container, false);
		versiontext = (TextView) rootView.findViewById(R.id.versiontext) ;
		// If the version lookup throws, the label keeps its layout text.
		try {
			versiontext.setText("版本号："+SystemSetting.getVersion(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		myspace_content_info = rootView.findViewById(R.id.myspace_content_info) ;
		
		rootContent = (RelativeLayout)rootView.findViewById(R.id.rootcontent) ;
		rootContent.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					Log.i("banma", "ACTION_UP");
					// Example: with distance 510px the threshold is 255; a gap of 300px between
					// the thread section and pos_y snaps back to 0 (expanded), while 200px snaps
					// to distance (collapsed). Only ACTION_UP is consumed; other actions return
					// false.
					if((myspace_content_thread_position[1]-pos_y)>(distance/2)){
						myspace_content.smoothScrollTo(0, 0);
					}else{
						myspace_content.smoothScrollTo(0, distance);
					}
					return true;
				}
				return false;
			}
			
		});
		
		myspace_actionbar_bg = rootView.findViewById(R.id.myspace_actionbar_bg) ;
		myspace_actionbar = rootView.findViewById(R.id.myspace_actionbar) ;
		// Posted so the location is read after layout, when it is no longer zero.
		myspace_actionbar.post(new Runnable() {
			@Override
			public void run() {
				myspace_actionbar.getLocationInWindow(myspace_actionbar_position) ;
			}
		});
		
		myspace_content = (ReboundScrollView)rootView.findViewById(R.id.myspace_content) ;
		myspace_content.setScrollViewListener(this);
		
		myspace_content.setOverScrollMode(ReboundScrollView.OVER_SCROLL_NEVER);
		
		myspace_actionbar_setting = (TextView)rootView.findViewById(R.id.myspace_actionbar_setting) ;
		myspace_actionbar_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity() , MyspaceEditorActivity.class)); 
			}
			
			
		}) ;
		
		usericon = (ImageView)rootView.findViewById(R.id.myspace_user_logo) ;
		// Floats above the scroll view so it can slide into the actionbar; it is attached to
		// rootContent in the posted runnable below.
		usericon_copy = new ImageView(context) ;
		
		usericon.post(new Runnable(){
			@Override
			public void run() {
				usericon.getLocationInWindow(icon_position) ;
				// 59dp + 13dp equals the margin onScrollChanged gives when scalevalue is 1, so the
				// copy starts at the expanded position.
				int y_temp = (int) (AppUtils.dpToPx(context, 59)+AppUtils.dpToPx(context, 13)) ;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(usericon.getLayoutParams()) ;
				lp.topMargin = (int) (lp.topMargin+AppUtils.dpToPx(context, 48)) ;
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
				lp.topMargin = y_temp ;
				// Added after layout, once usericon has its final layout params to copy.
				rootContent.addView(usericon_copy, lp) ;
				usericon_copy.bringToFront() ;
			}
		}) ;
		username = (TextView)rootView.findViewById(R.id.myspace_user_name) ;
		usersign = (TextView)rootView.findViewById(R.id.myspace_user_sign) ;
		signtext = (TextView)rootView.findViewById(R.id.myspace_menu_signtext) ;
		usergroup = (TextView)rootView.findViewById(R.id.myspace_user_group) ;
		userfatie = (TextView)rootView.findViewById(R.id.myspace_user_fatie) ;
		userhuifu = (TextView)rootView.findViewById(R.id.myspace_user_huifu) ;
		
		signBtn = rootView.findViewById(R.id.myspace_menu_1) ;
		signBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击签到
				Sign() ;
			}
		}) ;
		myspace_content_thread = rootView.findViewById(R.id.myspace_content_thread) ;
		myspace_content_thread.post(new Runnable() {
			@Override
			public void run() {
				myspace_content_thread.getLocationInWindow(myspace_content_thread_position) ;
			}
		}) ;
		
		actionbar_icon = (ImageView)rootView.findViewById(R.id.myspace_actionbar_icon) ;
		actionbar_icon.post(new Runnable() {
			@Override
			public void run() {
				actionbar_icon.getLocationInWindow(actionbar_icon_position);
			}
		});
		
		// The cached profile is shown at once, before the network reply arrives.
		if(SystemSetting.userDetail_json != null){
			init(SystemSetting.userDetail_json) ;
		}
		getUserInfo() ;
		checkSign() ;
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume() ;
		// Refreshes the profile each time the fragment returns, for example after the editor
		// screen.
		getUserInfo() ;
	} ;
	/**
	 * Each getString throws JSONException on a missing key, which skips the fields after it while
	 * keeping those already set.
	 */
	public void init(JSONObject info){
		try {
			iconpath = info.getString("avatar").trim() ;
			if(usericon_copy!=null){
				// The timestamp query makes each URL unique, so a changed avatar is fetched fresh.
				ImageLoader.getInstance().displayImage(iconpath+"?t="+System.currentTimeMillis() , usericon_copy, circleOptions) ;
			}
			ImageLoader.getInstance().displayImage(iconpath+"?t="+System.currentTimeMillis() , usericon, circleOptions) ;
			username.setText(info.getString("userName").trim()) ;
			usersign.setText(info.getString("sightml").trim()) ;
			usergroup.setText(info.getString("userGroup").trim()) ;
			userfatie.setText(info.getString("threads").trim()) ;
			userhuifu.setText(info.getString("posts").trim()) ;
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	public void getUserInfo(){
		//获取用户信息
		String url = SystemSetting.BANMA_URL+"home/profile" ;
		// getUserInfo, checkSign and Sign each send the same three fields: token, device id and
		// platform.
		JSONObject params = new JSONObject() ;
		try {
			//用户信息
			params.put("token", SystemSetting.token) ;
			params.put("mac", AppUtils.getTokenID()) ;
			params.put("dev", "android") ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onFailure( int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
				}
				@Override
				public void onSuccess( int code, Header[] headers, JSONObject jsonObj) {
					// context, not getActivity(): the reply may come after the fragment was detached
					SharedPreferences mySharedPreferences = context
							.getSharedPreferences(SystemSetting.SP_USERINFO, Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					// commit writes synchronously, so the cached JSON is on disk before the screen
					// updates.
					editor.putString("userdetailinfo", jsonObj.toString()) ;
					editor.commit() ;
					SystemSetting.userDetail_json = jsonObj ;
					init(jsonObj) ;
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void checkSign(){
		//检查签到
		String url = SystemSetting.BANMA_URL+"home/checkSign" ;
		JSONObject params = new JSONObject() ;
		try {
			//用户信息
			params.put("token", SystemSetting.token) ;
			params.put("mac", AppUtils.getTokenID()) ;
			params.put("dev", "android") ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onFailure( int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
				}
				@Override
				public void onSuccess( int code, Header[] headers, JSONObject jsonObj) {
					try {
						// A resultCode of "0" with isSign "1" shows 未签到 and any other isSign shows
						// 已签到; a non-zero resultCode shows 未签到.
						if("0".equals(jsonObj.getString("resultCode"))){
							String isSign = jsonObj.getString("isSign") ;
							if("1".equals(isSign)){
								signtext.setText("【未签到】") ;
							}else{
								signtext.setText("【已签到】") ;
							}
						}else{
							signtext.setText("【未签到】") ;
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
	public void Sign(){
		//签到
		String url = SystemSetting.BANMA_URL+"home/sign" ;
		JSONObject params = new JSONObject() ;
		try {
			//用户信息
			params.put("token", SystemSetting.token) ;
			params.put("mac", AppUtils.getTokenID()) ;
			params.put("dev", "android") ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onFailure( int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
				}
				@Override
				public void onSuccess( int code, Header[] headers, JSONObject jsonObj) {
					try {
						// On failure or a non-JSON reply the label is left as it was.
						if("0".equals(jsonObj.getString("resultCode"))){
							signtext.setText("【已签到】") ;
							Toast.makeText(context.getApplicationContext(), "签到成功，获得X个斑马币。", Toast.LENGTH_LONG).show();
						}else{
							signtext.setText("【未签到】") ;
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
	@Override
	public void onScrollChanged(ReboundScrollView scrollView, int x, int y,int oldx, int oldy) {
		pos_y = myspace_actionbar_position[1]+ AppUtils.dpToPx(context, 48);
		myspace_content_thread.getLocationInWindow(myspace_content_thread_position) ;
		//小于 info消失
		if((myspace_content_thread_position[1]-pos_y)>=distance){
			username.setAlpha(1) ;
			usergroup.setAlpha(1) ;
			usersign.setAlpha(1) ;
		}else{
			username.setAlpha(0) ;
			usergroup.setAlpha(0) ;
			usersign.setAlpha(0) ;
		}
		if(myspace_content_thread_position[1]>pos_y){
			scrollY  = scrollView.getScrollY() ;
			// Example: gap 255px with distance 510px gives 0.5, so the background is half opaque
			// and the copy's top margin is 59dp*0.5 + 13dp, about 42dp.
			float scalevalue = (myspace_content_thread_position[1]-pos_y)/distance ;
			myspace_actionbar_bg.setAlpha(1-scalevalue) ;
			// The real avatar is hidden while the copy is drawn in its place.
			usericon.setAlpha(0) ;
			int y_temp = (int) (AppUtils.dpToPx(context, 59) * scalevalue + AppUtils.dpToPx(context, 13)) ;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(usericon.getLayoutParams()) ;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
			lp.topMargin = y_temp ;
			usericon_copy.setLayoutParams(lp) ;
			usericon_copy.bringToFront() ;
		}else{
			// Once the section reaches pos_y, the scroll is pinned to the last offset recorded
			// above.
			scrollView.setScrollY(scrollY) ;
		}
	}
}
