/*
 * Holds static, process-wide settings that any code can read or change: the server base URL, the
 * SharedPreferences file names, the request and result codes, and the current login state.
 * setUserInfo fills the login fields from a server answer, removeUserInfo puts them back to the
 * guest state, and setIndexPage parses the chosen home section. The state is plain static fields
 * with no locking.
 */
package com.jalsaren.banma.util;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * 全局配置与登录状态
 */
public class SystemSetting {
	/** 服务器地址，以"/"结尾；可用系统属性 banma.url 指向别的服务器 */
	public static String BANMA_URL = System.getProperty("banma.url", "http://localhost:8080/");
	/** SharedPreferences 文件名 */
	public static final String SP_USERINFO = "userinfo";
	public static final String APPSETTING = "appsetting";
	/** 请求码、结果码 */
	public static final int LOGINACTIVITYCODE = 1001;
	public static final int FEEDBACKCODE = 1002;
	public static final int TYPESELECT = 1003;
	public static final int LOGINSUCC = 2001;
	/** 游客的用户组 */
	static final String GUEST_GROUP = "0";

	/**
	 * Set to "login" by setUserInfo and back to the empty string by removeUserInfo.
	 */
	public static String loginStatus = "";
	public static String token = "";
	public static String userid = "";
	public static String groupid = GUEST_GROUP;
	public static JSONObject userDetail_json;
	public static JSONObject indexpage;
	public static int screen_width;
	public static int ad_height;

	/** 登录、注册或修改密码成功后保存用户信息 */
	public static void setUserInfo(JSONObject json) {
		// optString gives an empty string when the key is missing, so a partial answer leaves uid
		// or token empty rather than null.
		userid = json.optString("uid");
		token = json.optString("token");
		// An answer without groupid falls back to the guest group "0".
		groupid = json.optString("groupid", GUEST_GROUP);
		loginStatus = "login";
	}

	public static void removeUserInfo() {
		loginStatus = "";
		token = "";
		userid = "";
		groupid = GUEST_GROUP;
		// Logging out also drops the cached user detail and the home section, so no data of the
		// last user stays behind.
		userDetail_json = null;
		indexpage = null;
	}

	/** 设置首页板块，空串表示未设置 */
	public static void setIndexPage(String page) {
		try {
			// An empty page string and text that is not valid JSON both end as null, meaning no
			// home section is set.
			indexpage = "".equals(page) ? null : new JSONObject(page);
		} catch (JSONException e) {
			indexpage = null;
		}
	}

	/**
	 * Throws PackageManager.NameNotFoundException if the app's own package cannot be found.
	 */
	public static String getVersion(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
}
