/*
 * Username-and-password sign-in screen shown inside LoginActivity. The button and the keyboard's
 * Done or Enter both call login, which checks the fields and posts them to the "login" endpoint.
 * ResultCode "0" saves the reply as the login record, updates SystemSetting and leaves according
 * to the host's from field. Problems show through errorTip, which slides a message in and hides it
 * three seconds later. The cast in onSuccess means the host activity must be a LoginActivity.
 */
package com.jalsaren.banma.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends MyListFragment {
	EditText phoneNum;
	EditText password;
	RelativeLayout tipContent;
	TextView loginTip;
	Button loginBtn;

	JSONArray jsonArray = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_fragment, container, false);
		phoneNum = (EditText) view.findViewById(R.id.login_ph_editor);
		password = (EditText) view.findViewById(R.id.login_pw_editor);
		tipContent = (RelativeLayout) view.findViewById(R.id.login_errorcontent);
		loginTip = (TextView) view.findViewById(R.id.login_errortip);
		loginBtn = (Button) view.findViewById(R.id.login_log_submit);
		loginBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		// Done or a hardware Enter submits like the button. Returning false for any other action
		// leaves it to the default handling.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 boolean handled = false;  
		            if (actionId == EditorInfo.IME_ACTION_DONE  
		            		|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  
		                login();  
		                handled = true;  
		            }  
		            return handled; 
			}
		});
		phoneNum.performClick();
		return view;
	}

	/**
	 * Checks run in order and only the first gap is reported: with both fields empty the user sees
	 * only the username message. Text is not trimmed, so spaces alone count as filled.
	 */
	public void login() {
		if ("".equals(phoneNum.getText().toString())) {
			errorTip("请填写用户名");
		} else if ("".equals(password.getText().toString())) {
			errorTip("请输入密码");
		} else {
			requestData(phoneNum.getText().toString(), password.getText()
					.toString());
		}
	}

	// 网络请求，并存储数据。
	protected void requestData(final String username, final String password) {
		// Dismissed in onFinish, which runs after both success and failure.
		dialog.show();
		String url = SystemSetting.BANMA_URL + "login";
		JSONObject params = new JSONObject();
		try {
			params.put("uname", username);
			params.put("passwd", password);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
					errorTip("出错啦，请重试");
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dialog.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					Log.i("banma_login", "resultCode=" + jsonObj.optString("resultCode"));
					try {
						// Any code other than "0" is reported as a wrong password. A reply without
						// resultCode throws and is caught below with no message shown.
						if (jsonObj.getString("resultCode").equals("0")) {
							// context, not getActivity(): the reply may come after the fragment was detached
							SharedPreferences mySharedPreferences = context
									.getSharedPreferences(
											SystemSetting.SP_USERINFO,
											Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = mySharedPreferences
									.edit();
							editor.putString("logininfo", jsonObj.toString());
							editor.commit();
							// 初始化用户信息SystemSetting
							SystemSetting.setUserInfo(jsonObj);
							// 更新首页设置
							String indexpagestr = mySharedPreferences.getString(
									"indexpage" + SystemSetting.userid, "");
							// The index page is read per user from "indexpage" plus
							// SystemSetting.userid after setUserInfo has run, or as an empty
							// string when none was saved.
							SystemSetting.setIndexPage(indexpagestr);
							// A null from falls through to the last branch and simply finishes the
							// host.
							if ("tabbar".equals(((LoginActivity) getActivity()).from)) {
								Intent intent = new Intent();
								intent.putExtra("loginstatus", "");
								getActivity().setResult(SystemSetting.LOGINSUCC, intent);
								getActivity().finish();
							} else if ("banmaLogo"
									.equals(((LoginActivity) getActivity()).from)) {
								goIndex();
							} else {
								getActivity().finish();
							}
						} else {
							errorTip("登录密码错误");
						}
					} catch (JSONException e) {

					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * NEW_TASK with CLEAR_TASK empties the whole task, so the host activity and every screen
	 * beneath it go away without an explicit finish.
	 */
	public void goIndex() {
		Intent baseintent = new Intent("com.jalsaren.banma.index.BaseActivity");
		baseintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getActivity().startActivity(baseintent);
	}

	// 显示错误信息
	public void errorTip(String errorinfo) {
		loginTip.setText(errorinfo);
		TranslateAnimation mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500);
		tipContent.startAnimation(mShowAction);
		tipContent.setVisibility(View.VISIBLE);

		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				TranslateAnimation mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				tipContent.startAnimation(mHiddenAction);
				tipContent.setVisibility(View.GONE);
			}
		};
		handler.postDelayed(runnable, 3000);
	}

}
