/*
 * Single shared registry of activities, held through weak references so that registered screens
 * can still be collected. exit finishes those still alive and not already finishing, then empties
 * the list.
 */
package com.jalsaren.banma.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/**
 * 记录打开的界面，退出时全部关闭
 */
public class MyActivityStack {
	private static final MyActivityStack instance = new MyActivityStack();
	/**
	 * Entries are removed only by exit, so cleared references stay in the list until then.
	 */
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public static MyActivityStack getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	public void exit() {
		for (WeakReference<Activity> ref : activities) {
			Activity activity = ref.get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
