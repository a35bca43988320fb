/*
 * Sends the app's network requests through two shared clients. AsyncHttpClient runs the JSON GET
 * and POST calls, and OkHttp runs the queued posts and the blocking multipart uploads. get and
 * post record the calling context in a weak map, so cancel can later drop the requests of
 * activities that are finishing. Every JSON handler is wrapped by inOrder, so the caller sees
 * onSuccess or onFailure before onFinish. Uploads report only 0 (success) or 1 (failure) to a
 * Handler.
 */
package com.jalsaren.httputil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * 网络请求
 */
public class HttpUtil {
	/**
	 * One client shared by all callers, so cancelRequests(context, ...) can reach requests started
	 * from any screen.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();
	private static final OkHttpClient okHttpClient = new OkHttpClient();
	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	/** 发过请求的界面 */
	private static final Map<Context, Boolean> contexts = Collections
			.synchronizedMap(new WeakHashMap<Context, Boolean>());

	/** 参数以 JSON 作为请求体 */
	public static void post(Context context, String url, JSONObject params,
			JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
		// Weak keys let the map release a context once nothing else holds it, so a registered
		// activity is not kept alive by this map.
		contexts.put(context, true);
		// The JSON is sent as a UTF-8 body with content type application/json, not as form fields.
		client.post(context, url, new StringEntity(params.toString(), "UTF-8"),
				"application/json", inOrder(handler));
	}

	public static void get(Context context, String url, JsonHttpResponseHandler handler) {
		contexts.put(context, true);
		client.get(context, url, inOrder(handler));
	}

	/**
	 * JsonHttpResponseHandler 在自己的线程里解析回复，onSuccess 会晚于 onFinish 到达，而界面在 onFinish 里
	 * 结束加载状态。这里在主线程按顺序转交：先 onSuccess 或 onFailure，再 onFinish。
	 */
	private static AsyncHttpResponseHandler inOrder(final JsonHttpResponseHandler handler) {
		// In synchronous mode the JSON handler parses and calls back on the thread that calls it,
		// so its result is delivered before the wrapper forwards onFinish.
		handler.setUseSynchronousMode(true);
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				handler.onSuccess(statusCode, headers, body);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				// 界面在 String 形式的 onFailure 里处理失败；没有回复（连不上、超时）时库会调另一种形式
				if (body == null) {
					// The cast selects the String overload, which is the one the screens override,
					// even though there is no body to pass.
					handler.onFailure(statusCode, headers, (String) null, error);
				} else {
					// With a body, the byte overload lets the JSON handler parse the error reply
					// itself.
					handler.onFailure(statusCode, headers, body, error);
				}
			}

			@Override
			public void onFinish() {
				handler.onFinish();
			}
		};
	}

	/** 取消正在关闭的界面发出的请求，其他界面的请求照常完成 */
	public static void cancel() {
		// Iterating a synchronizedMap's key set requires holding the map's lock; copying the keys
		// first allows removing entries inside the loop.
		synchronized (contexts) {
			for (Context context : new ArrayList<Context>(contexts.keySet())) {
				// Contexts that are not activities, and activities that are still running, stay
				// registered and keep their requests.
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					// true allows requests that are already running to be interrupted.
					client.cancelRequests(context, true);
					contexts.remove(context);
				}
			}
		}
	}

	/**
	 * The tag labels the call in OkHttp. The callback is run on an OkHttp worker thread, not on
	 * the main thread.
	 */
	public static void okHttpPost(String url, String tag, RequestBody body, Callback callback) {
		okHttpClient.newCall(new Request.Builder().url(url).tag(tag).post(body).build())
				.enqueue(callback);
	}

	/** 发帖，在调用者的线程里执行，结果发给 handler：0 成功，其他失败 */
	public static void newThread(List<String> picPaths, String url, String fid, String tid,
			String typeid, String watermark, String token, String title, String content,
			String mac, String dev, Handler handler) {
		// Each field name is followed by its value; upload turns each pair into one form part.
		upload(picPaths, url, handler, "fid", fid, "tid", tid, "typeid", typeid, "watermark",
				watermark, "token", token, "title", title, "content", content, "mac", mac, "dev", dev);
	}

	/** 回复 */
	public static void feedback(List<String> picPaths, String url, String fid, String tid,
			String typeid, String rid, String watermark, String token, String message, String mac,
			String dev, Handler handler) {
		upload(picPaths, url, handler, "fid", fid, "tid", tid, "typeid", typeid, "rid", rid,
				"watermark", watermark, "token", token, "message", message, "mac", mac, "dev", dev);
	}

	/** 上传头像 */
	public static void uploadavatar(List<String> picPaths, String url, String token, String mac,
			String dev, Handler handler) {
		upload(picPaths, url, handler, "token", token, "mac", mac, "dev", dev);
	}

	/**
	 * fields must alternate name, value, name, value; picPaths gives one PNG file part per path.
	 * Because execute blocks, this must run off the main thread.
	 */
	private static void upload(List<String> picPaths, String url, Handler handler, String... fields) {
		// Starts as failure, so any exception or non-zero result leaves 1.
		int what = 1;
		try {
			MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
			for (int i = 0; i < fields.length; i += 2) {
				// A null value is sent as an empty form field rather than being left out.
				builder.addFormDataPart(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
			}
			for (String path : picPaths) {
				File file = new File(path);
				// Every file is sent under the same part name "pics" and labelled image/png,
				// whatever its real type.
				builder.addFormDataPart("pics", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));
			}
			Response response = okHttpClient.newCall(
					new Request.Builder().url(url).post(builder.build()).build()).execute();
			// Both conditions are needed: an HTTP 200 whose JSON has resultCode "5" still reports
			// 1, and only a 2xx reply with resultCode "0" reports 0.
			if (response.isSuccessful()
					&& "0".equals(new JSONObject(response.body().string()).optString("resultCode"))) {
				what = 0;
			}
		} catch (Exception e) {
			// A missing file, a network error or a body that is not JSON all end here, leaving
			// what at 1.
			e.printStackTrace();
		}
		// Exactly one message is sent per call, whichever way it ends.
		handler.sendEmptyMessage(what);
	}
}
