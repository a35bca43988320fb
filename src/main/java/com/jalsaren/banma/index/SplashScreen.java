/*
 * Shows a fullscreen splash for up to five seconds, then opens the main screen if
 * SystemSetting.loginStatus is "login" and the login screen otherwise. On creation it posts an
 * app-boot log request and an ad request; neither delays the timer. When the ad reply lists
 * entries, the first ad's image replaces the logo, and if that ad has a url, tapping it opens the
 * main screen with the url as an extra. Timed navigation runs through openAppRunnable on
 * openBaseActivity; goIndex and onDestroy remove it so it cannot fire after the screen has been
 * left.
 */
package com.jalsaren.banma.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
	/**
	 * 自动打开App、展示时间（单位：毫秒）
	 */
	private static final int AUTO_OPEN_AD_MILLIS = 5000;
	/**
	 * 广告界面
	 */ 
	ImageView splashlogo,splashicon,splashdmicom  ;
	ImageView splashad;
	/**
	 * Url of the first ad, passed to the main screen when the ad is tapped.
	 */
	String adurl="";
	JSONArray adArray ;
	/**
	 * Ad images are cached in memory and on disk, unlike the profile avatar.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	Context context ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the requests because HttpUtil.post receives it.
		context = this ;
		setContentView(R.layout.splash_layout);
		//初始化变量声明
		splashad = (ImageView)findViewById(R.id.splashad_img) ;
		splashlogo = (ImageView)findViewById(R.id.splash_logo) ;
		requestAPPboot() ;
		requestADData() ;
		//隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 打开App
		openBaseView(AUTO_OPEN_AD_MILLIS);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a splash left with back opens nothing later
		openBaseActivity.removeCallbacks(openAppRunnable);
	}
	/** 打开主界面的Handle */
	Handler openBaseActivity = new Handler();
	/** 打开主界面或登录界面Task */
	Runnable openAppRunnable = new Runnable() {
		@Override
		public void run() {
			// Any other value, null included, opens the login screen.
			if ("login".equals(SystemSetting.loginStatus)) {
				// 已登录
				goIndex("");
			} else {
				// 未登录
				openLoginView();
			}
		}
	};
	/**
	 * 
	 * @param delayMillis
	 * 延迟多少时间打开App？ 单位：毫秒
	 */
	private void openBaseView(int delayMillis) {
		// Removing first keeps at most one pending open.
		openBaseActivity.removeCallbacks(openAppRunnable);
		openBaseActivity.postDelayed(openAppRunnable, delayMillis);
	}
	/**
	 * 打开登录界面
	 */
	private void openLoginView() {
		// The target is resolved by action name, so this string must match BanmaLogoActivity's
		// declared action.
		Intent loginIntent = new Intent("com.jalsaren.banma.index.BanmaLogoActivity") ;
		startActivity(loginIntent);
		finish();
		// Called after startActivity and finish to apply the fade animation to this switch.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * 打开程序主界面
	 */
	public void goIndex(String adurl) {
		// Stops the timer so an early open is not followed by a second one.
		openBaseActivity.removeCallbacks(openAppRunnable);
		Intent baseintent = new Intent("com.jalsaren.banma.index.BaseActivity") ;
		// Empty for a normal start; holds the ad url when reached through an ad tap.
		baseintent.putExtra("adurl", adurl) ;
		startActivity(baseintent);
		finish();
	}
	public void onClick(View v) {
		// Opens the main screen at once, without waiting for the timer and without an ad url.
		goIndex("");
	}
	protected void requestADData() {
		String url = SystemSetting.BANMA_URL + "getAds";
		JSONObject params = new JSONObject();
		try {
			params.put("pid", 155);
			params.put("num", "5");
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma",params.toString()) ;
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode,
						Header[] headers, String responseString,
						Throwable throwable) {
					Log.e("hck"," onFailure"+throwable.toString());
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onSuccess(int code, Header[] headers,
						JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					try {
						//获取广告接口返回的Json数组数据
						adArray = jsonObj.getJSONArray("ads");
						//如果广告数据不为空，显示并且加载图片
						if( adArray != null && adArray.length() > 0){
							splashlogo.setVisibility(View.GONE) ;
							splashad.setVisibility(View.VISIBLE) ;
							// Only the first entry is used, even though five are requested.
							ImageLoader.getInstance().displayImage(
									adArray.getJSONObject(0)
									.getString("icon").trim(), splashad,
									options);
							adurl = adArray.getJSONObject(0).getString("url") ;
							// An ad with an empty url is shown but not clickable.
							if(adurl !=null && !"".equals(adurl)){
								//点击广告
								splashad.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										goIndex(adurl) ;
									}
								});
							}
						}
					} catch (JSONException e) {
					} catch(Exception e){
						Log.e("hck",e.toString()) ;
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	protected void requestAPPboot() {
		// Logs the app start on the server; the reply is only written to the log.
		String url = SystemSetting.BANMA_URL + "log/appBoot";
		JSONObject params = new JSONObject();
		try {
			params.put("token", SystemSetting.token) ;
			params.put("mac", AppUtils.getTokenID()) ;
			params.put("dev", "android") ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode,
						Header[] headers, String responseString,
						Throwable throwable) {
					Log.e("hck"," onFailure"+throwable.toString());
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onSuccess(int code, Header[] headers,
						JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
