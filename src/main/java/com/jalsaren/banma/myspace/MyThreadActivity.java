/*
 * Shows the user's posts and replies under a two-tab switch, with one fragment shown in contentbox
 * at a time. onSwitched sends tab 0 to the thread fragment and tab 1 to the reply fragment. Each
 * fragment is created the first time its tab is chosen, kept in its field, and reused after that.
 */
package com.jalsaren.banma.myspace;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;

public class MyThreadActivity extends SwipeBackBaseActivityWithTitleBar implements SwitchTabWidget.SwitchedDelegate{
	SwitchTabWidget mytabWidget;
	MythreadFragment mythreadFragment;
	MyreplyFragment myreplyFragment;
	
	int cur_tab = 0;
	String url_nb = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mythread);
		
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		String titleStr = "发帖记录";
		title.showCommonTitleBar(titleStr, R.drawable.back, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);
		
		mytabWidget = (SwitchTabWidget) findViewById(R.id.mySwitchTab);
        // Assigned before the first setSwitched call.
        mytabWidget.delegate = this;
        
        mytabWidget.setSwitched(0);//默认显示tab1
	}
	
	private void setDefaultFragment(){
		 FragmentManager fm = getSupportFragmentManager();
		 FragmentTransaction transaction =fm.beginTransaction();
		 if(mythreadFragment == null){
			 mythreadFragment = new MythreadFragment();
			 }
		 // replace removes whatever fragment contentbox holds, so only one of the two is attached
		 // at a time.
		 transaction.replace(R.id.contentbox,mythreadFragment);
		 transaction.commit();
	}
	
	private void setMyreplyFragment(){
		 FragmentManager fm = getSupportFragmentManager();
		 FragmentTransaction transaction =fm.beginTransaction();
		 if(myreplyFragment == null){
			 myreplyFragment = new MyreplyFragment();
			 }
		 transaction.replace(R.id.contentbox,myreplyFragment);
		 transaction.commit();
	}
	
	public void onClick(View v) {
	}

	@Override
	public void onSwitched(int tab){
		switch (tab) {
		case 0:
			setDefaultFragment();
			break;
		case 1:
			// Case 1 falls through to default, which only breaks. Any other tab number changes
			// nothing.
			setMyreplyFragment();
		default:
			break;
		}
	}
	
}
