/*
 * Base Activity that registers with MyActivityStack, caches an inflater and builds a loading
 * dialog in onCreate, exposing its text view as loadingText. Two result prompts share the
 * resultDialog field: showTipDialog uses a two-label layout whose OK also finishes the activity,
 * while showResultDialog uses a one-text layout whose OK only dismisses. Each rebuilds the dialog
 * when the current one holds the other layout, found by looking up a view id that only its own
 * layout has. Back finishes the activity while father_action is non-null.
 */
package com.jalsaren.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.MyActivityStack;

public class DialogActivity extends Activity {
	/**
	 * Non-null by default, so Back finishes the activity unless a subclass clears this field.
	 */
	public String father_action = "cn.com.gcks.smartcity.BaseActivity";
	protected String backaction="";
	protected String okaction="";
	protected Context context;
	protected LayoutInflater minflater;
	protected Button back;
	protected Button ok;
	protected TextView loadingText;// 提醒哪些浏览
	/**
	 * Built in onCreate but never shown in this class; subclasses show it and set its text through
	 * loadingText.
	 */
	protected Dialog dialog;// 提醒框
	protected AlertDialog.Builder dialogBuild;
	protected AnimationDrawable anim;//提示链接状态动画
	protected Dialog resultDialog;
	protected AlertDialog.Builder resultDialogBuild;
	protected TextView resultText;
	protected AlertDialog feedbackDialog;
	protected AlertDialog.Builder feedbackDialogBuild;
	protected EditText feedbackContent;
	protected TextView feedbackContentSize;
	protected RatingBar ratingbar;
	protected long exitTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyActivityStack.getInstance().addActivity(this);
		context = this;		
		minflater = (LayoutInflater) this.getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// dialogBuild is never assigned in this class, so the loading dialog is built in every
		// onCreate of a new instance.
		if (dialogBuild == null) {
				View resultView = minflater
						.inflate(R.layout.networdloading_layout, null);
				dialog = new Dialog(context, R.style.dialog_Translucent);
				dialog.setContentView(resultView);
				loadingText = (TextView) resultView
						.findViewById(R.id.loadingdialog_text);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});

			}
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
	/* 显示结果提醒对话框 */
	public void showTipDialog(String tipStr,String taohao) {
		// resultDialog is shared with showResultDialog: built again when it holds the other layout
		if (resultDialog == null || resultDialog.findViewById(R.id.tip_lable1) == null) {
			resultDialogBuild = new AlertDialog.Builder(this);
			View resultView = minflater.inflate(R.layout.tipdialog_layout, null);
			resultDialog = new Dialog(context,R.style.dialog_Translucent);
			resultDialog.setContentView(resultView);
			// Not cancelable, so the prompt stays until OK is pressed, which also finishes this
			// activity.
			resultDialog.setCancelable(false);
			resultDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
				}
			});
			// Both prompts write this shared ok field, so it refers to the button of whichever
			// prompt was built most recently.
			ok=(Button) resultView.findViewById(R.id.tipdialog_ok);
			ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					resultDialog.dismiss();
					finish();
				}		
			});
		}
		// Labels are looked up on each call, so a reused dialog gets the new texts.
		TextView lable1 = (TextView) resultDialog.findViewById(R.id.tip_lable1);
		lable1.setText(tipStr);
		TextView hao_lable = (TextView) resultDialog.findViewById(R.id.tip_lable2);
		hao_lable.setText(taohao);
		resultDialog.show();
	}
	/* 显示结果提醒对话框 */
	public void showResultDialog(String tipText) {
		// The result layout is recognised by its tipresult_text view; a dialog built by
		// showTipDialog lacks it and is replaced.
		if (resultDialog == null || resultDialog.findViewById(R.id.tipresult_text) == null) {
			resultDialogBuild = new AlertDialog.Builder(this);
			View resultView = minflater.inflate(R.layout.resultdialog_layout, null);
			resultDialog = new Dialog(context,R.style.dialog_Translucent);
			resultDialog.setContentView(resultView);
			resultDialog.setCancelable(false);
			resultDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
				}
			});
			// Set only when the dialog is built; reuse relies on it still pointing into the
			// current dialog, which holds because a layout change always rebuilds.
			resultText=(TextView) resultView.findViewById(R.id.tipresult_text);
			ok=(Button) resultView.findViewById(R.id.tipdialog_ok);
			ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Unlike the tip prompt, OK here only dismisses and the activity stays open.
					resultDialog.dismiss();
				}		
			});
		}
		resultText.setText(tipText);
		resultDialog.show();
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

}
