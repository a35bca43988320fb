package com.jalsaren.android.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a "load more" footer and a scroll callback that reports the on-screen position
 * of a pinned view (e.g. a tab bar inside the header). The caller's own OnScrollListener is kept
 * and still receives every scroll event.
 */
public class PullToRefreshListView extends ListView {

	public interface OnPinnedViewScrollListener {
		void onPinnedViewScroll(int[] position, AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private TextView footer;
	private OnScrollListener mScrollListener;
	private OnPinnedViewScrollListener mPinnedViewScrollListener;
	private View mPinnedView;
	private boolean noMoreData;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		footer = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(pad, pad, pad, pad);
		footer.setGravity(Gravity.CENTER);
		footer.setText("加载更多");
		addFooterView(footer, null, false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (mPinnedView != null && mPinnedViewScrollListener != null) {
					int[] position = new int[2];
					mPinnedView.getLocationOnScreen(position);
					mPinnedViewScrollListener.onPinnedViewScroll(position, view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setOnPinnedViewScrollListener(OnPinnedViewScrollListener l) {
		mPinnedViewScrollListener = l;
	}

	public void setmPinnedView(View v) {
		mPinnedView = v;
	}

	/** Removes the built-in footer; the footer methods below stay safe to call afterwards. */
	public void removeFooterView() {
		removeFooterView(footer);
	}

	public void setLoading() {
		footer.setText("正在加载...");
	}

	/** The footer keeps saying there is no more once setNoMoreData(true) was called. */
	public void setLoadMoreComplete() {
		setNoMoreData(noMoreData);
	}

	public void setNoMoreData(boolean noMore) {
		noMoreData = noMore;
		footer.setText(noMore ? "没有更多了" : "加载更多");
	}
}
