/*
 * Shows a dialog-style activity for sending a private message to the user whose id arrives as the
 * "uid" extra. A tap on the send button with non-empty text posts the recipient, message, shared
 * login token and a device id as JSON to the sendPm endpoint through HttpUtil, with a loading
 * dialog shown meanwhile. A success or failure toast follows, then onFinish hides the dialog and
 * closes the activity, so the window closes whether or not the send worked. Any touch event its
 * views do not consume also closes it.
 */
package com.jalsaren.android.widget;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PMPopupWindow extends BaseActivityWithDialog implements
		View.OnClickListener, CustomRelativeLayout.OnSizeChangedListener {
	EditText feedbackContent;
	CustomRelativeLayout rootview;
	String watermark = "0";
	int REQUEST_IMAGE = 300001;
	int imgWidth = 0;
	List<String> imagelist = new ArrayList<String>();

	/**
	 * Recipient id, read once in onCreate and sent as toUid.
	 */
	String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uid = this.getIntent().getStringExtra("uid");
		setContentView(R.layout.layout_popview_pm);
		feedbackContent = (EditText) findViewById(R.id.pm_popup_content);
		// Full width but only as tall as its content, so the activity sits as a strip instead of
		// filling the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A clickable content area consumes its own touches, so taps inside only show a hint and
		// do not reach onTouchEvent, which would close the window.
		findViewById(R.id.popcontent).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(),
								"提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
					}
				});
		rootview = (CustomRelativeLayout) findViewById(R.id.pop_feedback_root);
	}

	/**
	 * Reached only for touches no view handled; returning true marks the event consumed after
	 * closing.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pm_popup_btn:
			// Empty text sends nothing; text of only spaces is still sent.
			if (!"".equals(feedbackContent.getText().toString()))
				postPMData(feedbackContent.getText().toString());
			break;
		default:
			return;
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	protected void postPMData(String message) {

		String url = SystemSetting.BANMA_URL + "home/sendPm";
		String TOKEN = SystemSetting.token;
		String MAC = AppUtils.getTokenID();
		JSONObject params = new JSONObject();
		// A JSONException here is only printed, and the request still goes out with the keys added
		// so far.
		try {
			params.put("toUid", uid);
			params.put("token", TOKEN);
			params.put("message", message);
			params.put("mac", MAC);
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		// Shown before the request and hidden again in onFinish.
		showLoadingDialog("");
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					Toast.makeText(context, "发送成功", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String rawJsonData, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
					Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinish() {
					// onFinish follows success and failure alike, so both paths dismiss the dialog
					// and close the activity.
					DismissLoadingDialog();
					super.onFinish();
					finish();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
