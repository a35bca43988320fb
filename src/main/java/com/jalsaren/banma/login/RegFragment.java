/*
 * Registration form. reg checks the name and both password fields locally, then requestData posts
 * them with the device token to login/reg. A successful reply is saved as logininfo and loaded
 * into SystemSetting, then the hosting LoginActivity is closed or redirected according to its from
 * field. Errors are shown by errorTip, which slides a tip bar in and hides it three seconds later.
 */
package com.jalsaren.banma.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册。QQ登录未绑定账号时，LoginActivity在显示前传入openid，注册时一并提交。
 */
public class RegFragment extends MyListFragment {
	EditText phoneNum;
	EditText password;
	EditText confirmPassword;
	RelativeLayout tipContent;
	TextView loginTip;

	/**
	 * Empty means a plain registration; a non-empty openid is added to the request so the new
	 * account is tied to that QQ login.
	 */
	private String qqopenid = "";
	private String qqtoken = "";

	public void setQqopenid(String qqopenid) {
		this.qqopenid = qqopenid;
	}

	public void setQqtoken(String qqtoken) {
		this.qqtoken = qqtoken;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reg, container, false);
		phoneNum = (EditText) view.findViewById(R.id.login_ph_editor);
		password = (EditText) view.findViewById(R.id.login_pw_editor);
		confirmPassword = (EditText) view.findViewById(R.id.login_pw_confirmeditor);
		tipContent = (RelativeLayout) view.findViewById(R.id.login_errorcontent);
		loginTip = (TextView) view.findViewById(R.id.login_errortip);
		view.findViewById(R.id.reg_submit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				reg();
			}
		});
		return view;
	}

	/**
	 * Checks run in order and only the first failure is shown; the passwords are compared exactly,
	 * with no trimming, so a trailing space counts.
	 */
	public void reg() {
		if ("".equals(phoneNum.getText().toString())) {
			errorTip("请填写用户名");
		} else if ("".equals(password.getText().toString())) {
			errorTip("请输入密码");
		} else if ("".equals(confirmPassword.getText().toString())) {
			errorTip("请输入确认密码");
		} else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
			errorTip("两次输入密码不一致，请重新输入");
		} else {
			requestData();
		}
	}

	// 网络请求，并存储数据。
	protected void requestData() {
		// dialog and context come from MyListFragment; onFinish dismisses the dialog whatever the
		// outcome.
		dialog.show();
		String url = SystemSetting.BANMA_URL + "login/reg";
		JSONObject params = new JSONObject();
		try {
			params.put("uname", phoneNum.getText().toString());
			params.put("passwd", password.getText().toString());
			if (!"".equals(qqopenid)) {
				params.put("openid", qqopenid);
			}
			// Device token from AppUtils, which is the same on every call on this device.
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
					// Network and HTTP failures show a generic retry tip; refusals from the server
					// arrive in onSuccess instead.
					errorTip("出错啦，请重试");
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dialog.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
					try {
						// resultCode is compared as a string; a reply without it throws, and the
						// exception is only logged, so no tip appears.
						if (jsonObj.getString("resultCode").equals("0")) {
							// context, not getActivity(): the reply may come after the fragment was detached
							SharedPreferences mySharedPreferences = context
									.getSharedPreferences(
											SystemSetting.SP_USERINFO,
											Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = mySharedPreferences
									.edit();
							// The full reply is stored so BanmaApplication can restore the login
							// on the next start.
							editor.putString("logininfo", jsonObj.toString());
							editor.commit();
							// 初始化用户信息SystemSetting
							SystemSetting.setUserInfo(jsonObj);
							// 更新首页设置
							SystemSetting.setIndexPage(mySharedPreferences.getString(
									"indexpage" + SystemSetting.userid, ""));
							// The hosting context must be LoginActivity; its from field tells
							// where the login was opened from.
							LoginActivity loginActivity = (LoginActivity) context;
							// from "tabbar" returns LOGINSUCC to the caller, "banmaLogo" goes to
							// the index screen, and anything else just closes the activity.
							if ("tabbar".equals(loginActivity.from)) {
								Intent intent = new Intent();
								intent.putExtra("loginstatus", "");
								loginActivity.setResult(SystemSetting.LOGINSUCC, intent);
								loginActivity.finish();
							} else if ("banmaLogo".equals(loginActivity.from)) {
								loginActivity.goIndex();
							} else {
								loginActivity.finish();
							}
						} else {
							// The server's message is shown as it is; optString gives an empty
							// string when msg is missing.
							errorTip(jsonObj.optString("msg"));
						}
					} catch (JSONException e) {
						Log.e("hck", e.toString());
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// 显示错误信息
	public void errorTip(String errorinfo) {
		loginTip.setText(errorinfo);
		// Slides the tip bar down from one of its own heights above its place to its place, over
		// 500 ms.
		TranslateAnimation mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500);
		tipContent.startAnimation(mShowAction);
		tipContent.setVisibility(View.VISIBLE);

		// Each call posts its own hide after 3000 ms, so a second error shown within that time is
		// hidden by the first call's timer.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Mirror of the show animation: slides up by its own height, then the view becomes
				// GONE.
				TranslateAnimation mHiddenAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				tipContent.startAnimation(mHiddenAction);
				tipContent.setVisibility(View.GONE);
			}
		}, 3000);
	}

}
