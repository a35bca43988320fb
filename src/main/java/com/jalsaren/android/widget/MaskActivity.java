/*
 * A base activity that adds itself to MyActivityStack on creation and builds a translucent loading
 * dialog. It also offers a result dialog, built on first use, and a two-line custom toast. The
 * back key finishes it while father_action is non-null. Subclasses inherit the dialog and helper
 * fields and the shared context and inflater.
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

/**
 * 通用activity
 */
public class MaskActivity extends Activity  {
	
 	/**
 	 * Set to the activity itself in onCreate; the dialogs and helpers rely on it being set first.
 	 */
 	protected Context context;
 	protected LayoutInflater minflater;
 	/** 加载数据的dialog **/
 	protected Dialog dialog;
 	protected AlertDialog.Builder dialogBuild;
 	protected TextView loadingText;
 	protected Button ok;
	protected AnimationDrawable anim;
	protected AlertDialog.Builder resultDialogBuild;
	protected Dialog resultDialog;	
	protected TextView resultText;
	
	/**反馈弹框**/
	protected AlertDialog feedbackDialog;
	protected AlertDialog.Builder feedbackDialogBuild;
	protected EditText feedbackContent;
	protected TextView feedbackContentSize;
	protected Button back;
	
	/**评分弹框**/
	protected RatingBar ratingbar;
 	
	/**
	 * Only checked for null: the default is non-null, so the back key finishes the activity unless
	 * a subclass clears it.
	 */
	public String father_action ="cn.com.gcks.smartcity.BaseActivity";
	/**按按钮使用的返回action**/
	protected String backaction = "";
	/**按按钮使用的确定action**/
	protected String okaction = "";
	protected long exitTime=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*********************************************************************************/
		/***************** 在每个activity中必须调用这个方法用于加入管理 **********************/
		MyActivityStack.getInstance().addActivity(this);
		/*********************************************************************************/
		context = this;
		// The inflater comes from the base context and is reused by the loading dialog, the result
		// dialog and the custom toast.
		minflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(dialogBuild == null){
		 	// Builds the loading dialog with the translucent theme and keeps loadingText so
		 	// callers can change its message.
		 	View resultView  = minflater.inflate(R.layout.networdloading_layout, null);
		 	dialog = new Dialog(context, R.style.dialog_Translucent);//主题
		 	dialog.setContentView(resultView);
		 	loadingText =(TextView) resultView.findViewById(R.id.loadingdialog_text);  
		 	
			dialog.setOnShowListener(new DialogInterface.OnShowListener(){

				@Override
				public void onShow(DialogInterface dialoginterface) {
				}
				
			});
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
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
		boolean flag=false;
		// Back finishes the activity and reports the key as handled; any other key, or a null
		// father_action, goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&father_action!=null){
			 finish();
			 flag=true;
		}
		if(!flag){
			flag = super.onKeyDown(keyCode, event);
		}
        return flag;
	}
	/*****************************************************[提示框]************************************************************/
	
	
    /**
     * 
     * @方法说明 显示结果提示窗 
     * @param tipText
     * @返回值类型 void
     */
    public void showResultDialog(String tipText){
    	// resultDialogBuild serves only as the built-once marker; what is shown is a plain themed
    	// Dialog, reused on later calls.
    	if(resultDialogBuild == null){
    		resultDialogBuild = new AlertDialog.Builder(this);
    		View resultView  = minflater.inflate(R.layout.resultdialog_layout, null);

    		resultDialog = new Dialog(context, R.style.dialog_Translucent);//主题
		 	resultDialog.setContentView(resultView);
		 	// Not cancelable, so only its OK button closes it.
		 	resultDialog.setCancelable(false);
		 	
			resultDialog.setOnShowListener(new DialogInterface.OnShowListener(){

				@Override
				public void onShow(DialogInterface dialog) {
				
				}
				
			});
			
    		resultText = (TextView)resultView.findViewById(R.id.tipresult_text);
    		ok = (Button)resultView.findViewById(R.id.tipdialog_ok);
    		//提示框的ok按钮监听
    		ok.setOnClickListener(new View.OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				resultDialog.dismiss();
    			}
    		});
    		
    		
    	}
    	// Later calls only replace the text and show the same dialog again.
    	resultText.setText(tipText);
		resultDialog.show();
    }
    
    
    /**
     * Inflates a layout with a message line and a tip line and shows it as a long toast on the
     * application context.
     */
    public void showCustomToast(String content ,String tip){
        View layout = minflater.inflate(R.layout.customtoast, null);
        TextView toast_text =(TextView) layout.findViewById(R.id.toast_text);
        TextView toast_tip =(TextView) layout.findViewById(R.id.toast_tip);
        toast_text.setText(content);
        toast_tip.setText(tip);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
