/*
 * Hosts three notice tabs and shows one fragment at a time in R.id.contentbox: tab 0 shows
 * ReplyTomeFragment, tab 1 SysTomeFragment and tab 2 PMTomeFragment. onCreate builds the title
 * bar, whose back button calls scrollToFinishActivity. It then registers the activity as the tab
 * widget's delegate and selects tab 0, and onSwitched routes each tab index to its setter.
 */
package com.jalsaren.banma.notice;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;

public class NoticeActivity extends SwipeBackBaseActivityWithTitleBar implements SwitchTabWidget.SwitchedDelegate {

	SwitchTabWidget mytabWidget;
	int cur_tab = 0;
	String url_nb = "";
	
	ReplyTomeFragment replyTomeFragment;
	SysTomeFragment sysTomeFragment;
	PMTomeFragment pmTomeFragment;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		// 顶部标题栏
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		String titleStr = "提醒";
		title.showCommonTitleBar(titleStr, R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);

		mytabWidget = (SwitchTabWidget) findViewById(R.id.mySwitchTab);
		mytabWidget.delegate = NoticeActivity.this;
		mytabWidget.setSwitched(0);

	}


	
	/**
	 * 默认显示Fragment
	 */
	private void setDefaultFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Each fragment is created on first use and kept in its field, so a tab shown again reuses
		// the same instance; replace removes whichever fragment held the container.
		if (replyTomeFragment == null) {
			replyTomeFragment = new ReplyTomeFragment();
		}
		transaction.replace(R.id.contentbox, replyTomeFragment);
		transaction.commit();
	}
	
	private void setSysFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (sysTomeFragment == null) {
			sysTomeFragment = new SysTomeFragment();
		}
		transaction.replace(R.id.contentbox, sysTomeFragment);
		transaction.commit();
	}
	
	private void setPMFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (pmTomeFragment == null) {
			pmTomeFragment = new PMTomeFragment();
		}
		transaction.replace(R.id.contentbox, pmTomeFragment);
		transaction.commit();
	}
	
	public void onClick(View v) {
		

	}
	
	@Override
	public void onSwitched(int tab) {
		switch (tab) {
		case 0:
			setDefaultFragment();
			break;
		case 1:
			setSysFragment();
			break;
		case 2:
			setPMFragment();
			break;
		// Indexes other than 0 to 2 leave the shown fragment unchanged.
		default:
			break;
		}
		
	}

}
