/*
 * Draws a horizontal bar that grows toward the set percentage in steps instead of jumping.
 * setProgress only stores the value; each onDraw paints a white track and a gradient bar up to
 * mCurrentWidth, then calcSpeed compares that width with progress * width / 100 and, while short,
 * adds 10 pixels and posts another invalidate. Redraws thus chain until the bar reaches the
 * target, so a caller must trigger one redraw after setProgress. reset makes the next draw paint
 * nothing and zeroes progress and width.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class Progressbar extends View {
	private Paint mPaint;

	private int mProgress;

	private int mWidth;

	private int pHeight;

	private RectF mRect;

	private boolean clear = false;

	/**
	 * Right-hand end color of the gradient.
	 */
	private int paintColor = 0xfff28729;

	private int MAX_VALUE = 100;

	private int VALUE_INC = 1;

	/**
	 * Target width in pixels, recomputed from mProgress on every draw.
	 */
	private int mProgressWidth = 0;

	/**
	 * Width drawn so far; it grows by 10 per frame, so it can pass mProgressWidth by up to 9
	 * pixels.
	 */
	private int mCurrentWidth = 0;

	public Progressbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Progressbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Progressbar(Context context) {
		this(context, null);
	}

	private void init() {
		Resources res = getResources();
		res.getDisplayMetrics();
		Paint p = new Paint();
		p.setColor(0xfff28729);
		mPaint = p;
		mRect = new RectF(0, 0, 0, pHeight);
		mProgress = 0;
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only an EXACTLY spec yields a size; any other mode gives 0 and the bar is not drawn, so
		// the layout needs fixed or match_parent dimensions.
		mWidth = measureWidth(widthMeasureSpec);
		pHeight = measureHeight(heightMeasureSpec);
		Log.i("banma", "" + mWidth);
		setMeasuredDimension(mWidth, pHeight);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// After reset this draw paints nothing, so the view shows blank, and the flag clears for
		// the next frame.
		if (clear) {
			mPaint.setColor(0);
			clear = false;
		} else {
			// white background, then the gradient bar up to the current width
			Paint wp = new Paint();
			wp.setColor(0xffffffff);
			wp.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, mWidth, pHeight, wp);
			if (mCurrentWidth != 0) {
				Paint p = mPaint;
				p.setColor(paintColor);
				// -1 is the ARGB int 0xffffffff, so the gradient runs from opaque white at x 0 to
				// paintColor at the bar's end.
				LinearGradient gradient = new LinearGradient(0, 0, mCurrentWidth, 0, -1, paintColor, Shader.TileMode.MIRROR);
				p.setShader(gradient);
				canvas.drawRect(0, 0, mCurrentWidth, pHeight, p);
			}
			calcSpeed();
		}
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	/**
	 * Queues invalidate on the view's message queue instead of calling it directly, so it can be
	 * requested from inside onDraw.
	 */
	public void postProgress() {
		post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	public void reset() {
		clear = true;
		// invalidate only schedules a draw, so zeroing the fields after it still takes effect
		// before that draw runs.
		invalidate();
		mProgress = 0;
		mCurrentWidth = 0;
	}

	public void calcSpeed() {
		// Example: mProgress 45 and mWidth 400 give 45 * 400 / 100 = 180, so the bar needs 18
		// frames of 10 pixels; multiplying first keeps the integer division from dropping to 0.
		mProgressWidth = mProgress * mWidth / MAX_VALUE;
		if (mCurrentWidth < mProgressWidth) {
			mCurrentWidth += 10;
			postProgress();
		}
	}

}
