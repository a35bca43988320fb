package com.jalsaren.banma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalsaren.webview.WebViewActivity;

/**
 * Opens an ad's URL in WebViewActivity (contenttype "ad"). An empty url does nothing.
 */
public class ADopenActivityHelper {

	public static void DealwithUrl(Context ctx, String url, String p3, String p4) {
		if (url == null || "".equals(url)) {
			return;
		}
		Intent intent = new Intent(ctx, WebViewActivity.class);
		intent.putExtra("contenttype", "ad");
		intent.putExtra("url", url);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
