/*
 * Shows an ad image as a full-width popup activity. onCreate makes a bare ImageView the whole
 * content, loads the "imgurl" extra into it through the shared ImageLoader, and sets a click to
 * open "clickurl" and finish. Any touch that no view consumes reaches onTouchEvent and finishes
 * the activity.
 */
package com.jalsaren.android.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.ADopenActivityHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Popup activity showing the ad image in extra "imgurl". A tap on the image opens "clickurl"
 * and closes it; a tap outside closes it.
 */
public class ADPopupWindow extends Activity {

	/**
	 * Both the loading placeholder and a failed load show default_error; RGB_565 uses two bytes
	 * per pixel instead of four and drops alpha.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.default_error)
	.showImageOnFail(R.drawable.default_error)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String clickurl = getIntent().getStringExtra("clickurl");
		ImageView img = new ImageView(this);
		img.setAdjustViewBounds(true);
		setContentView(img);
		// Full width, with the height following the image; setAdjustViewBounds lets the view take
		// the bitmap's aspect ratio.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("imgurl"), img, options);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// clickurl was read once into a final local; a null or empty url makes DealwithUrl
				// return at once, but finish still runs.
				ADopenActivityHelper.DealwithUrl(ADPopupWindow.this, clickurl, "", "");
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
