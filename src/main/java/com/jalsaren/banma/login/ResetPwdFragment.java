/*
 * Password-change screen shown inside LoginActivity. resetPwd checks the old, new and confirmation
 * fields, then requestData posts the session token with both passwords to login/changePwd. On
 * resultCode "0" it shows a toast, merges user fields from the reply into the stored login record,
 * refreshes SystemSetting and finishes the host. Other outcomes go to errorTip, which behaves as
 * in LoginFragment.
 */
package com.jalsaren.banma.login;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class ResetPwdFragment extends MyListFragment {
	EditText oldPassword;
	EditText password;
	EditText confirmPassword;
	Button vercodeBtn;
	RelativeLayout tipContent;
	TextView loginTip;
	Button pwreset_submit;
	RelativeLayout regrule;
	ImageView verimg;

	JSONArray jsonArray = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pwdreset, container, false);
		oldPassword = (EditText) view.findViewById(R.id.login_old_pw);
		oldPassword.setHint("请输入旧密码");
		password = (EditText) view.findViewById(R.id.login_pw_editor);
		password.setHint("请输入新密码");
		confirmPassword = (EditText) view
				.findViewById(R.id.login_pw_confirmeditor);
		confirmPassword.setHint("请再次输入新密码");
		tipContent = (RelativeLayout) view
				.findViewById(R.id.login_errorcontent);
		loginTip = (TextView) view.findViewById(R.id.login_errortip);

		pwreset_submit = (Button) view.findViewById(R.id.pwreset_submit);
		pwreset_submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resetPwd();
			}
		});

		return view;
	}

	/**
	 * Only the first failing check is shown, in field order. The match test is exact with no
	 * trimming, so "abc" and "abc " are reported as different.
	 */
	public void resetPwd() {
		if ("".equals(oldPassword.getText().toString())) {
			errorTip("请输入旧密码");
		} else if ("".equals(password.getText().toString())) {
			errorTip("请输入密码");
		} else if ("".equals(confirmPassword.getText().toString())) {
			errorTip("请输入确认密码");
		}else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
			errorTip("两次输入密码不一致，请重新输入");
		} else {
			requestData();
		}
	}

	// 网络请求，并存储数据。
	protected void requestData() {
		// Dismissed in onFinish after either success or failure.
		dialog.show();
		String url = SystemSetting.BANMA_URL + "login/changePwd";
		JSONObject params = new JSONObject();
		try {
			// Sends SystemSetting.token as it currently stands, alongside the old and new
			// passwords read again from the fields.
			params.put("token", SystemSetting.token);
			params.put("oldpw", oldPassword.getText().toString());
			params.put("newpw", password.getText().toString());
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
						if (jsonObj.getString("resultCode").equals("0")) {
							// context, not getActivity(): the reply may come after the fragment was detached
							Toast.makeText(context, "密码修改成功",
									Toast.LENGTH_SHORT).show();
							SharedPreferences mySharedPreferences = context
									.getSharedPreferences(
											SystemSetting.SP_USERINFO,
											Activity.MODE_PRIVATE);
							String logininfo = mySharedPreferences.getString(
									"logininfo", "");
							// Merging needs an earlier record. Fields the reply lacks are kept,
							// while uid, name, token and isadmin are overwritten. If the reply
							// lacks one of those four, getString throws before commit, so nothing
							// is written, yet setUserInfo still runs. With no stored record,
							// neither step happens.
							if (!logininfo.equals("")) {
								try {
									JSONObject tempjsonobj = new JSONObject(
											logininfo);
									tempjsonobj.put("uid",
											jsonObj.getString("uid"));
									tempjsonobj.put("name",
											jsonObj.getString("name"));
									tempjsonobj.put("token",
											jsonObj.getString("token"));
									tempjsonobj.put("isadmin",
											jsonObj.getString("isadmin"));
									SharedPreferences.Editor editor = mySharedPreferences
											.edit();
									editor.putString("logininfo",
											tempjsonobj.toString());
									editor.commit();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// 初始化用户信息SystemSetting
								SystemSetting.setUserInfo(jsonObj);
							}
							// Finishes whether or not the stored record was updated.
							getActivity().finish();
						} else {
							// Any other code, like a failed request, shows the same generic retry
							// message.
							errorTip("出错啦，请重试");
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
