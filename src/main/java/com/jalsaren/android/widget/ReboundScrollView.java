/*
 * ScrollView that forwards scrolls to a listener and lets its first child be dragged past either
 * end. onLayout records the child's laid-out rectangle. While scrolling is already at the top or
 * bottom, dispatchTouchEvent shifts the child from that rectangle by half the finger's travel. On
 * release it animates the child back, and every event still goes on to ScrollView afterwards.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolls to a ScrollViewListener. Its content can be pulled past
 * either end (by half the finger's travel) and springs back on release.
 */
public class ReboundScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ReboundScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener;
	private View contentView;
	private Rect originalRect = new Rect();
	private float startY;
	private boolean isMoved = false;

	public ReboundScrollView(Context context) {
		super(context);
	}

	public ReboundScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener l) {
		scrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0) {
			contentView = getChildAt(0);
			// originalRect is the rest position that each drag offset and the snap back are
			// measured from; it is refreshed on every layout.
			originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (contentView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Half the finger travel since startY: a 100 px drag downward moves the content 50
				// px.
				int offset = (int) (ev.getY() - startY) / 2;
				// Largest scrollY; when the content is shorter than the view this is negative, so
				// scrollY 0 counts as both top and bottom.
				int maxY = contentView.getHeight() - getHeight();
				if ((offset > 0 && getScrollY() <= 0) || (offset < 0 && getScrollY() >= maxY)) {
					// 到达顶部或底部：内容跟随手指移动
					contentView.layout(originalRect.left, originalRect.top + offset, originalRect.right, originalRect.bottom + offset);
					isMoved = true;
				} else {
					// Away from the ends the baseline follows the finger, so a later overscroll
					// measures only travel past the end; any shifted content is put back at once.
					startY = ev.getY();
					if (isMoved) {
						contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
						isMoved = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isMoved) {
					// 回弹到原位置
					TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop() - originalRect.top, 0);
					anim.setDuration(300);
					contentView.startAnimation(anim);
					contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
					isMoved = false;
				}
				break;
			}
		}
		// ScrollView still receives every event, so normal scrolling and flings run alongside the
		// offset.
		return super.dispatchTouchEvent(ev);
	}
}
