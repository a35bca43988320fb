/*
 * Stand-in written for this project, not the swipe-back library: a support FragmentActivity
 * whose scrollToFinishActivity() closes the screen (no swipe gesture).
 */
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;

public class SwipeBackActivity extends FragmentActivity {

	public void scrollToFinishActivity() {
		finish();
	}
}
