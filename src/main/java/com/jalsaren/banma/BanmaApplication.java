/*
 * At process start, sets up the shared ImageLoader with default settings and stores the screen
 * width and derived ad height in SystemSetting. It then restores a saved login from the user-info
 * preferences.
 */
package com.jalsaren.banma;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Application;
import android.content.SharedPreferences;

import com.jalsaren.banma.util.SystemSetting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 启动时初始化图片加载、屏幕尺寸，并恢复上次的登录
 */
public class BanmaApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Width in pixels; a 1080 px screen gives ad_height 540 below.
		SystemSetting.screen_width = getResources().getDisplayMetrics().widthPixels;
		// 广告图宽高比 2:1
		SystemSetting.ad_height = SystemSetting.screen_width / 2;
		SharedPreferences sp = getSharedPreferences(SystemSetting.SP_USERINFO, MODE_PRIVATE);
		String logininfo = sp.getString("logininfo", "");
		// logininfo holds the whole login reply JSON written by the login and register screens; an
		// empty value means nobody is logged in.
		if (!"".equals(logininfo)) {
			try {
				SystemSetting.setUserInfo(new JSONObject(logininfo));
				// The key reads SystemSetting.userid after setUserInfo, so the index page setting
				// is looked up per user.
				SystemSetting.setIndexPage(sp.getString("indexpage" + SystemSetting.userid, ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
