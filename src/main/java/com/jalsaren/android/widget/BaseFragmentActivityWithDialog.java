/*
 * FragmentActivity base with the same behaviour as the plain dialog base: registration with
 * MyActivityStack and inflater caching in onCreate, a custom toast, a reusable loading dialog, and
 * Back finishing while father_action is non-null. It also offers an update prompt whose OK button
 * starts an APK download through AppFileDownUtils. Subclasses must call super.onCreate before
 * using any helper, since the inflater and context are set there.
 */
package com.jalsaren.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.MyActivityStack;

/**  
 * 统一父管理引用
 */
public class BaseFragmentActivityWithDialog extends FragmentActivity
{
	/**
	 * Non-null by default, so Back finishes the activity unless a subclass clears this field.
	 */
	public String father_action = "cn.com.gcks.smartcity.BaseActivity";	
	protected Context context;
	protected Dialog loadingDialog;// 提醒框
	protected AlertDialog.Builder loadingDialogBuild;
	protected Dialog updateDialog;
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
		// Returning true consumes Back so the default handling does not also run.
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
	public void ShowLoadingDialog(String tip) {
		// Built once; later calls keep the dialog and only replace its text.
		if(loadingDialog==null)
		{
			View resultView = minflater
					.inflate(R.layout.networdloading_layout, null);
			loadingDialog = new Dialog(context, R.style.dialog_Translucent);
			loadingDialog.setContentView(resultView);
			final TextView loadingText=(TextView) resultView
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

	/**
	 * 自动更新弹出框
	 */
	public void showUpdateDialog()
	{
		// The dialog object is kept, but its layout is inflated afresh on every call below, so the
		// listeners always bind to the buttons currently shown.
		if(updateDialog==null)
		{
			updateDialog=new Dialog(context,R.style.dialog_tip);
		}
		
		View resultView=minflater.inflate(R.layout.dialog_update, null);
		updateDialog.setContentView(resultView);
		// Not cancelable, so Back and outside touches leave it open and only the two buttons close
		// it.
		updateDialog.setCancelable(false);
		updateDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
			}
		});
		
		Button ok=(Button) resultView.findViewById(R.id.tipdialog_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
				Toast.makeText(BaseFragmentActivityWithDialog.this, "开始下载", Toast.LENGTH_SHORT).show();
				/**
				 * 开始下载
				 */
				String updateurl="https://apk.app-host.example/v0/userup/mobile-app/download/mobile.apk";
				// Passes a null second argument, the update URL, the current time in milliseconds
				// as a string and the label "update", then calls start.
				AppFileDownUtils appDown=new AppFileDownUtils(BaseFragmentActivityWithDialog.this,null,updateurl,System.currentTimeMillis()+"","update");
				appDown.start();
			}
		});
		
		Button cancel=(Button) resultView.findViewById(R.id.tipdialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateDialog.dismiss();
			}
		});
		updateDialog.show();
	}
	
}
