/*
 * Base activity that registers itself with MyActivityStack on creation and turns the back key into
 * a swipe-back finish. It also offers three UI helpers: a custom long toast, a loading dialog
 * built on first use and reused afterwards, and a tip dialog that only its OK button can close.
 * All of them inflate through minflater, which onCreate sets, so they must run after onCreate.
 */
package com.jalsaren.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.MyActivityStack;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SwipeBackBaseActivityWithDialog extends SwipeBackActivity {

	/**
	 * While non-null, the back key ends the activity with the swipe-back animation; a subclass
	 * that sets it to null gets the default back handling.
	 */
	public  String father_action = "cn.com.gcks.smartcity.BaseActivity";
	protected  LayoutInflater minflater;
	protected  Context 	context;
	
	protected AlertDialog.Builder loadingDialogBuild;
	protected Dialog loadingDialog;
	protected AlertDialog.Builder resultDialogBuild;
	protected Dialog resultDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyActivityStack.getInstance().addActivity(this);
		// Kept as the owner context for the dialogs created below.
		context = this;
		minflater = (LayoutInflater) getBaseContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	/**
	 * Only the back key is intercepted; returning true consumes it, so the default finish does not
	 * also run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && father_action != null){
			scrollToFinishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Inflates a fresh layout on each call, with content on the main text and tip on the secondary
	 * text.
	 */
	public void showCustomToast (String content,String tip) {
		
		View layout = minflater.inflate(R.layout.customtoast,null);
		TextView toast_text = (TextView)layout.findViewById(R.id.toast_text);
		TextView toast_tip = (TextView)layout.findViewById(R.id.toast_tip);
		toast_text.setText(content);
		toast_tip.setText(tip);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
/**
 * The first call builds the dialog; later calls only replace the text and show the same dialog
 * again.
 */
public void showLoadingDialog(String tip) {
		
		if(loadingDialog == null) {
			View resultView = minflater.inflate(
					R.layout.networdloading_layout, null);
			loadingDialog = new Dialog(context,R.style.dialog_Translucent);
			loadingDialog.setContentView(resultView);
			TextView view = (TextView)resultView.findViewById(R.id.loadingdialog_text);
			loadingDialog.setOnShowListener(new OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialoginterface) {
				}
			});
			loadingDialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}
		((TextView) loadingDialog.findViewById(R.id.loadingdialog_text)).setText(tip);
		loadingDialog.show();
	}
	
	
	/**
	 * Does nothing before the first showLoadingDialog call or while the dialog is hidden.
	 */
	public void DismissLoadingDialog() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	/**
	 * The dialog object is reused, but its content and OK listener are rebuilt on each call.
	 */
	public void showTipDialog(String tipStr,String taohao) {
		
		if(resultDialog == null ) {
			resultDialog = new Dialog(context,R.style.dialog_tip);
		}
		final View resultView = minflater.inflate(
				R.layout.tipdialog_layout, null);
		TextView lable1 = (TextView)resultView.findViewById(R.id.tip_lable1);
		lable1.setText(tipStr);
		TextView hao_lable = (TextView)resultView.findViewById(R.id.tip_lable2);

		hao_lable.setText(taohao);
		resultDialog.setContentView(resultView);
		// Not cancelable, so neither the back key nor an outside tap closes it; only the OK button
		// does.
		resultDialog.setCancelable(false);
		resultDialog.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
			}
		});
		Button ok =(Button) resultView.findViewById(R.id.tipdialog_ok);
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resultDialog.dismiss();			
			}
		});
		resultDialog.show();
	}

}
