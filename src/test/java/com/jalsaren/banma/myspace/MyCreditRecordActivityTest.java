package com.jalsaren.banma.myspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalsaren.android.widget.list.PullToRefreshView;
import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;

@RunWith(RobolectricTestRunner.class)
public class MyCreditRecordActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();
	PullToRefreshView pull;

	@Before
	public void open() throws Exception {
		pull = (PullToRefreshView) Robolectric.buildActivity(MyCreditRecordActivity.class).setup().get()
				.findViewById(R.id.index_scrollView);
	}

	void drag(float distance) {
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}

	@Test
	public void aLongPullRefreshesUntilTheReplyAShortOneDoesNot() throws Exception {
		drag(40);
		assertEquals(0, pull.getPullToRefreshViewState());
		drag(600);
		assertEquals(2, pull.getPullToRefreshViewState());
		for (int i = 0; i < 200 && pull.getPullToRefreshViewState() == 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, pull.getPullToRefreshViewState());
	}
}
