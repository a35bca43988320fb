/*
 * Shows the favorites screen: a title bar whose back button finishes the activity with a swipe, a
 * two-tab switch, and a content area. The activity registers itself as the switch's delegate.
 * onSwitched puts the board-favorites fragment into contentbox for tab 0 and the thread-favorites
 * fragment for tab 1. Each fragment is created the first time it is needed and kept in a field, so
 * switching back reuses the same instance.
 */
package com.jalsaren.banma.fav;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;

public class FavActivity extends SwipeBackBaseActivityWithTitleBar implements SwitchTabWidget.SwitchedDelegate {

	SwitchTabWidget mytabWidget;

	int cur_tab = 0;
	String url_nb = "";
	FavBankuaiFragment favBankuaiFragment;
	FavThreadFragment favThreadFragment;


	@Override
	protected  void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		title.showCommonTitleBar("收藏夹", R.drawable.back, new  View.OnClickListener (){
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);

		
		mytabWidget = (SwitchTabWidget) findViewById(R.id.mySwitchTab);
		// The delegate is assigned before setSwitched(0), so the widget can report the initial tab
		// to onSwitched.
		mytabWidget.delegate = this;
		mytabWidget.setSwitched(0);
	}
	private void setFavThreadFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (favThreadFragment == null) {
			favThreadFragment = new FavThreadFragment();
		}
		// replace drops whatever fragment is currently in contentbox. Because the instance is
		// kept, its loaded list survives, and its next onCreateView shows that list again without
		// a new request.
		transaction.replace(R.id.contentbox, favThreadFragment);
		transaction.commit();
	}
	private void setFavBankuaiFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (favBankuaiFragment == null) {
			favBankuaiFragment = new FavBankuaiFragment();
		}
		transaction.replace(R.id.contentbox, favBankuaiFragment);
		transaction.commit();
	}

	private void setPMFragment(){
	}


	public void onClick(View v){
		
	}

	@Override
	public void onSwitched(int tab) {
		// Tab values other than 0 and 1 are ignored and leave the content area unchanged.
		switch(tab){
		case 0:
			setFavBankuaiFragment();
			break;
		case 1:
			setFavThreadFragment();
			break;
		}
	}
}
