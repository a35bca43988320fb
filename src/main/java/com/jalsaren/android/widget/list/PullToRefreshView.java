package com.jalsaren.android.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical container with a pull-down header above its content (the list). A downward drag
 * while the content is at its top pulls the header out; released past the threshold it enters
 * state 2 (refreshing), calls onRefresh(), and stays there until completeRefresh().
 * States: 0 pull to refresh, 1 release to refresh, 2 refreshing.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private TextView header;
	private int state = 0;
	private int threshold;
	private int touchSlop;
	private float downY;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public int getPullToRefreshViewState() {
		return state;
	}

	public void completeRefresh() {
		setHeader(0, 0);
	}

	private void setHeader(int height, int newState) {
		state = newState;
		header.setText(state == 2 ? "正在刷新..." : state == 1 ? "释放刷新" : "下拉刷新");
		header.getLayoutParams().height = height;
		header.requestLayout();
	}

	/** True when none of the content views can scroll further up. */
	private boolean isContentAtTop() {
		for (int i = 1; i < getChildCount(); i++) {
			if (getChildAt(i).canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (state == 2) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return ev.getY() - downY > touchSlop && isContentAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == 2) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int height = (int) Math.max(0, (ev.getY() - downY) / 2);
			setHeader(height, height >= threshold ? 1 : 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == 1 && ev.getAction() == MotionEvent.ACTION_UP) {
				setHeader(threshold, 2);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else {
				setHeader(0, 0);
			}
			break;
		}
		return true;
	}
}
