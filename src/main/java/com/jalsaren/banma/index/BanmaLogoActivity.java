/*
 * Entry screen whose onClick routes by view id: skip goes to the main screen, and the other two
 * open the login activity in "login" or "reg" mode. Pending HttpUtil requests are cancelled
 * whenever the screen pauses.
 */
package com.jalsaren.banma.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalsaren.android.widget.BaseActivityWithDialog;
import com.jalsaren.banma.R;
import com.jalsaren.httputil.HttpUtil;

public class BanmaLogoActivity extends BaseActivityWithDialog {


	 int listLen = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luntan_index);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		HttpUtil.cancel();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skiplogin:
			goIndex();
			break;
		case R.id.go_qqssologin:
			goLoginAndReg("login");
			break;

		case R.id.go_reg:
			goLoginAndReg("reg");
			break;

		default:
			break;
		}
	}

	public void goIndex() {
		Intent baseintent = new Intent("com.jalsaren.banma.index.BaseActivity");
		startActivity(baseintent);
		// Finishing here removes this screen from the back stack, whereas goLoginAndReg keeps it
		// and tags the intent with from "banmaLogo".
		finish();
	}

	public void goLoginAndReg(String type) {
		Intent loginintent = new Intent("com.jalsaren.banma.login.LoginActivity");
		loginintent.putExtra("type", type);
		loginintent.putExtra("from", "banmaLogo");
		startActivity(loginintent);
	}

}
