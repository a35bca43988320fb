/*
 * Hosts one of three screens in the login_content container (sign-in, registration or password
 * change), picked from the "type" extra, and runs QQ sign-in itself. QQlogin authorizes through
 * UMShareAPI and keeps the returned openid and access token, then checkQQOpenid posts the openid
 * to the server. A resultCode of "0" stores the reply as the login record, updates SystemSetting
 * and leaves the way the "from" extra asks. Any other code swaps in the registration screen
 * carrying the QQ credentials. onActivityResult hands every result to mShareAPI so the
 * authorization can report back.
 */
package com.jalsaren.banma.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.jalsaren.android.widget.BaseFragmentActivityWithTitleBar;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseFragmentActivityWithTitleBar {

	int cur_tab = 0;
	String url_nb = "";
	
	LoginFragment loginFragment;
	RegFragment regFragment;
	ResetPwdFragment resetFragment;
	ResetPwdFragment resetpwdFragment;
	
	UMShareAPI mShareAPI;
	/**
	 * Caller's "from" extra, read here and by LoginFragment after a successful sign-in. "tabbar"
	 * returns LOGINSUCC to the caller, "banmaLogo" opens the index screen, and anything else, null
	 * included, just finishes.
	 */
	public String from = "";
	/**
	 * Replaced in onCreate by the "type" extra, so it becomes null when the extra is missing.
	 * "login" and "resetpwd" pick those screens, and every other value, null included, shows
	 * registration.
	 */
	public String type = "login";
	
	/**
	 * Filled only when the QQ authorization completes. Until then both stay empty, and those empty
	 * strings are what setRegFragment passes on when it is reached from onCreate.
	 */
	private String qqopenid = "";
	private String qqtoken = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		mShareAPI = UMShareAPI.get(this);
		from = getIntent().getStringExtra("from");
		type = getIntent().getStringExtra("type");
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		// The title follows the same choice as the fragment below. For example, a missing type
		// gives null, neither comparison matches, and the title is 注册 with the registration
		// screen.
		title.showCommonTitleBar(("login".equals(type))?"登录":("resetpwd".equals(type))?"修改密码":"注册", R.drawable.back, new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		}, 0, null);
		// Skipped on re-creation because the fragment manager restores the fragment it already
		// holds; replacing it again here would throw away that restored screen.
		if (savedInstanceState == null) {
			if("login".equals(type)){
				setDefaultFragment();
			}else if("resetpwd".equals(type)){
				setResetpwdFragment();
			}else{
				setRegFragment();
			}
		}
	}
	
	
	private void setDefaultFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        loginFragment = new LoginFragment();
        transaction.replace(R.id.login_content, loginFragment);
        transaction.commit();
    }
	
	
	/**
	 * Resets the title itself because it is also reached from checkQQOpenid while another screen
	 * is showing. It builds a fresh fragment each time and hands over the current QQ openid and
	 * token.
	 */
	private void setRegFragment()
    {
		title.showCommonTitleBar("注册", R.drawable.back, new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		}, 0, null);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        regFragment=new RegFragment();
        regFragment.setQqopenid(qqopenid);
        regFragment.setQqtoken(qqtoken);
        transaction.replace(R.id.login_content, regFragment);
        transaction.commit();
    }
	private void setResetpwdFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        resetpwdFragment=new ResetPwdFragment();
        transaction.replace(R.id.login_content, resetpwdFragment);
        transaction.commit();
    }

	/**
	 * Dispatches by view id. The register and forgot-password screens are created on first use and
	 * reused afterwards. Unlike setRegFragment, this path gives the registration screen no QQ
	 * credentials.
	 */
	public void onClick(View v)
    {
        Log.i("","onclick");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (v.getId())
        {
            case R.id.login_reg_title:
                if(regFragment==null){
                    regFragment=new RegFragment();
                }
                transaction.replace(R.id.login_content, regFragment);
                title.showCommonAllTextTitleBar("注册");
                transaction.setBreadCrumbTitle("test");
                transaction.commit();
                break;
            case R.id.login_fp_title:
                if(resetFragment==null){
                	resetFragment=new ResetPwdFragment();
                }
                transaction.replace(R.id.login_content, resetFragment);
                title.showCommonAllTextTitleBar("忘记密码");
                transaction.setBreadCrumbTitle("test");
    			transaction.commit();
                break;
            case R.id.go_qqssologin:
                QQlogin();
                break;
        }
    }
	
	/**
	 * Only onComplete moves the flow forward: it keeps access_token and openid, then calls
	 * checkQQOpenid. An error or a cancel shows a toast and leaves every field unchanged.
	 */
	public void QQlogin()
    {
		SHARE_MEDIA platform = SHARE_MEDIA.QQ;
		mShareAPI.doOauthVerify(this, platform, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Toast.makeText(getApplicationContext(), "Authorize succeed", Toast.LENGTH_SHORT).show();
                StringBuilder sb = new StringBuilder();
                Set<String> keys = data.keySet();
				for (String key : keys) {
					// the access token is masked so it never reaches the log
					sb.append(key + "=" + ("access_token".equals(key) ? "***" : data.get(key).toString()) + "\r\n");
				}
				Log.d("TestData", sb.toString());
				qqtoken = data.get("access_token");
				qqopenid = data.get("openid");
				checkQQOpenid();
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Toast.makeText(getApplicationContext(), "QQ登录错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Toast.makeText(getApplicationContext(), "QQ登录已取消", Toast.LENGTH_SHORT).show();
            }
        });
    }
	
	/**
	 * Finishes after starting the index screen so Back does not return to the login form.
	 */
	public void goIndex(){
		startActivity(new Intent("com.jalsaren.banma.index.BaseActivity"));
		LoginActivity.this.finish();
	}
	
	/**
	 * Posts the QQ openid with the device token id and "dev"="android". The loading dialog shown
	 * first is dismissed in onFinish, which the handler runs after either success or failure. A
	 * failed request is only logged.
	 */
	protected void checkQQOpenid()
    {
        ShowLoadingDialog("");
        String url = SystemSetting.BANMA_URL + "login/qqLogin";
        JSONObject params = new JSONObject();
        try {
			params.put("openid", qqopenid);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        Log.i("banma", params.toString());
        try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable)
                {
                    Log.e("hck", " onFailure" + throwable.toString());
                }
                @Override
                public void onFinish()
                {
                    super.onFinish();
                    DismissLoadingDialog();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
                {
                    Log.i("hck", "onSuccess ");
                    Log.i("banma_login", "resultCode=" + jsonObj.optString("resultCode"));
                    try
                    {
                        // Only resultCode "0" signs the user in; any other code shows the
                        // registration screen with the QQ credentials. A reply without resultCode
                        // makes getString throw, and the catch below leaves the screen as it was.
                        if(jsonObj.getString("resultCode").equals("0")){
                            SharedPreferences mySharedPreferences = getSharedPreferences(SystemSetting.SP_USERINFO, Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mySharedPreferences.edit();
                            editor.putString("logininfo",jsonObj.toString());
                            editor.commit();
                            //初始化用户信息SystemSetting
                            SystemSetting.setUserInfo(jsonObj);
                            //更新首页设置
                            String indexpagestr = mySharedPreferences.getString("indexpage" + SystemSetting.userid, "");
            				// The index-page setting is stored per user under "indexpage" plus
            				// SystemSetting.userid as it stands after setUserInfo ran. For
            				// example, userid 42 reads "indexpage42". With no saved entry, an
            				// empty string is passed.
            				SystemSetting.setIndexPage(indexpagestr);
            				
            				// Same exits as LoginFragment's password sign-in, so either path
            				// leaves the activity in the same way.
            				if("tabbar".equals(from)){
            					Intent intent = new Intent();
            					intent.putExtra("loginstatus", "");
								LoginActivity.this.setResult(SystemSetting.LOGINSUCC, intent);
								LoginActivity.this.finish();
            				}else if("banmaLogo".equals(from)){
            					goIndex();
            				}else{
            					LoginActivity.this.finish();
            				}
                        }else{
                        	setRegFragment();
                        }
                    }
                    catch (JSONException e)
                    {
                    	
                    }
                    catch (Exception e)
                    {
                        Log.e("hck", e.toString());
                    }
                }
            });
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
	
	
	
	/**
	 * Every result also goes to mShareAPI, which the QQ authorization started in QQlogin needs in
	 * order to deliver its callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mShareAPI.onActivityResult(requestCode, resultCode, data);
	}
}
