/*
 * Stand-in written for this project, not the social SDK. QQ sign-in answers with the identity
 * given by the Java system properties "qq.openid" and "qq.access_token": onComplete with keys
 * "openid" and "access_token" when qq.openid is set, onCancel when it is not. The answer comes
 * later on the main thread, as the real service answers asynchronously.
 */
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

	public static UMShareAPI get(Context context) {
		return new UMShareAPI();
	}

	public void doOauthVerify(Activity activity, final SHARE_MEDIA platform,
			final UMAuthListener listener) {
		final String openid = System.getProperty("qq.openid");
		final String token = System.getProperty("qq.access_token", "");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (openid == null || openid.length() == 0) {
					listener.onCancel(platform, 0);
					return;
				}
				Map<String, String> data = new HashMap<String, String>();
				data.put("openid", openid);
				data.put("access_token", token);
				listener.onComplete(platform, 0, data);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
