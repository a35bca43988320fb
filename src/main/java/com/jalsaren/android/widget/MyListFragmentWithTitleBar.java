/*
 * A base fragment for screens with a title bar. It builds a translucent loading dialog from its
 * host activity when created. On every pause it calls HttpUtil.cancel() and closes any DBhelper a
 * subclass put in db. The title bar field and the dialog fields are left for subclasses to fill.
 */
package com.jalsaren.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.httputil.HttpUtil;

/**
 * 通用fragment，需要标题的页面使用
 */
public class MyListFragmentWithTitleBar extends Fragment {
	protected android.content.Context context;
 	protected LayoutInflater minflater;
 	/** 加载数据的dialog **/
 	protected Dialog dialog;
 	protected AlertDialog.Builder dialogBuild;
 	protected TextView loadingText;
 	protected Button ok;
	protected AnimationDrawable anim;
	protected AlertDialog.Builder resultDialogBuild;
	protected AlertDialog resultDialog;	
	protected TextView resultText;
	
	/**反馈弹框**/
	protected AlertDialog feedbackDialog;
	protected AlertDialog.Builder feedbackDialogBuild;
	protected EditText feedbackContent;
	protected TextView feedbackContentSize;
	protected Button back;
	
	/**评分弹框**/
	protected RatingBar ratingbar;
 	
	/**按按钮使用的返回action**/
	protected String backaction = "";
	/**按按钮使用的确定action**/
	protected String okaction = "";
	
    /**标题栏**/
   	protected TitleBar title;
	
	protected DBhelper db;
	
	/**
	 * 系统创建
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after the fragment is attached, so getActivity() supplies the context used
		// for the inflater and the loading dialog.
		context = this.getActivity();
		minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Builds the loading dialog only if none exists yet, keeping loadingText so its message
		// can be changed later.
		if(dialog == null){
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
	public void onPause() {
		super.onPause();
		Log.i("banma", "HttpUtil.cancel");
		// Called on each pause after logging, whether or not the fragment started any request.
		HttpUtil.cancel();
		// db is null unless a subclass assigns it. Exceptions from close are ignored so the pause
		// completes, and the field is kept, so later pauses try to close it again.
		if(db!=null){
			try{
			db.close();
			}catch(Exception e){
				
			}
		}
	}
	
	
	
}
