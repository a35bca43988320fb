/*
 * Hosts the task centre screen: a title bar with a back button and a four-tab switch widget. The
 * selected tab swaps one fragment into the content box. onSwitched maps tabs 0 to 3 onto
 * NewMissionFragment, MissioningFragment, DoneMissionFragment and FailMissionFragment. Each setter
 * commits a transaction that replaces whatever fragment the box currently holds.
 */
package com.jalsaren.banma.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.SwitchTabWidget;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;

public class MissionActivity extends  SwipeBackBaseActivityWithTitleBar  implements
		SwitchTabWidget.SwitchedDelegate {

	SwitchTabWidget mytabWidget;

	int cur_tab = 0;
	String url_nb = "";
	NewMissionFragment newMissionFragment;
	MissioningFragment missioningFragment;
	DoneMissionFragment doneMissionFragment;
	FailMissionFragment failMissionFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mission);

		title = (TitleBar) findViewById(R.id.layout_title_bar);
		title.showCommonTitleBar("任务中心", R.drawable.back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						scrollToFinishActivity(); // 结束当前退出
					}
				}, 0, null);

		mytabWidget = (SwitchTabWidget) findViewById(R.id.mySwitchTab);
		// The activity registers itself as delegate before selecting tab 0, so the widget can
		// report that first selection through onSwitched.
		mytabWidget.delegate = this;
		mytabWidget.setSwitched(0);
	}

	private void setDefaultFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// Only tab 0 keeps its fragment instance across switches. The other tabs build a new
		// fragment each time, so their lists start empty and load again from cache and network.
		if (newMissionFragment == null) {
			newMissionFragment = new NewMissionFragment();
		}
		transaction.replace(R.id.contentbox, newMissionFragment);
		transaction.commit();
	}

	private void setMissioningFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// A fresh instance means this tab's rows, page and flags restart on every switch to it.
		missioningFragment = new MissioningFragment();

		transaction.replace(R.id.contentbox, missioningFragment);
		transaction.commit();
	}

	private void setDoneMissionFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		doneMissionFragment = new DoneMissionFragment();

		transaction.replace(R.id.contentbox, doneMissionFragment);
		transaction.commit();
	}

	private void setFailMissionFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		failMissionFragment = new FailMissionFragment();

		transaction.replace(R.id.contentbox, failMissionFragment);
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
			setMissioningFragment();
			break;
		case 2:
			setDoneMissionFragment();
			break;
		case 3:
			setFailMissionFragment();
			break;
		// Tab indexes outside 0 to 3 leave the current fragment in place.
		default:
			break;
		}
	}

}
