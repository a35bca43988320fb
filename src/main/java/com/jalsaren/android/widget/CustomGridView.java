/*
 * GridView with a transparent selector that measures itself tall enough for all its rows, so it
 * shows every item instead of scrolling.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class CustomGridView extends GridView 
{
	public CustomGridView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		//去除选中时的阴影
		ColorDrawable cd = new ColorDrawable(0x000000);
		this.setSelector(cd); // 设置GridView的选择为透明
	}
	public CustomGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		//去除选中时的阴影
		ColorDrawable cd = new ColorDrawable(0x000000);
		this.setSelector(cd); // 设置GridView的选择为透明
	}
	public CustomGridView(Context context) 
	{
		super(context);
		//去除选中时的阴影
		ColorDrawable cd = new ColorDrawable(0x000000);
		this.setSelector(cd); // 设置GridView的选择为透明
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        // AT_MOST with a huge size lets the grid report its full content height; the size is
        // shifted right by two because a MeasureSpec keeps its mode in the top two bits, leaving
        // room only for values below 2^30.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
