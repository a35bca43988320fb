/*
 * Base Activity that registers every instance with MyActivityStack in onCreate and caches a
 * LayoutInflater there, which the toast and loading-dialog helpers then use, so subclasses must
 * call super.onCreate before showing either. The loading dialog is built on first use and reused
 * afterwards, with only its text changed per call. Back finishes the activity while father_action
 * is non-null.
 */
package com.jalsaren.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.MyActivityStack;

/**
 * 统一父管理引用
 */
public class BaseActivityWithDialog extends Activity {
	/**
	 * Non-null by default, so Back finishes the activity unless a subclass clears this field.
	 */
	public String father_action = "cn.com.gcks.smartcity.BaseActivity";	
	protected Context context;
	protected Dialog loadingDialog;// 提醒框
	protected AlertDialog.Builder loadingDialogBuild;
	protected LayoutInflater minflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyActivityStack.getInstance().addActivity(this);
		context = this;		
		minflater = (LayoutInflater) this.getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	protected void onRestart(){
		super.onRestart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true marks the key as consumed, so the default Back handling does not also
		// run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (father_action != null)) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/* 显示自定义Toast */
	public void showCustomToast(String content, String tip) {
		View layout = minflater.inflate(R.layout.customtoast, null);
		TextView toast_text = (TextView) layout.findViewById(R.id.toast_text);
		TextView toast_tip = (TextView) layout.findViewById(R.id.toast_tip);
		toast_text.setText(content);
		toast_tip.setText(tip);
		Toast toast = new Toast(this.getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/* 显示对话框 */
	public void showLoadingDialog(String tip) {
		// Built only once; later calls reuse the same dialog and just replace its text, which is
		// why the label is looked up on the dialog rather than on a fresh inflate.
		if(loadingDialog==null)
		{
			View resultView = minflater
					.inflate(R.layout.networdloading_layout, null);
			loadingDialog = new Dialog(context, R.style.dialog_Translucent);
			loadingDialog.setContentView(resultView);
			final TextView view = (TextView) resultView
					.findViewById(R.id.loadingdialog_text);
			loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
				}
			});
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}
		((TextView) loadingDialog.findViewById(R.id.loadingdialog_text)).setText(tip);
		loadingDialog.show();
	}
	
	/* 关闭对话框 */
	public void DismissLoadingDialog() {
		// Does nothing if the dialog was never built or is already hidden.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
}
