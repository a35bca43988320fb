/*
 * A segmented tab control: the constructor reads a string-array resource id from a styled
 * attribute and initUI builds one equally weighted TextView per title. The first and last tabs get
 * left and right end backgrounds, and the others get the middle one. A click selects only that tab
 * and calls the delegate when the selection changes, and setSwitched drives the same path by
 * simulating a click. The delegate must be set before the first selection change.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.ScreenSizeTool;

import java.util.ArrayList;
import java.util.List;

public class SwitchTabWidget extends FrameLayout {

	public int tab_style_res_id;
	public int tab_titles_res_id;
	public int tab_default_selected;
	/**
	 * -1 means no tab is selected yet.
	 */
	public int tab_selected = -1;
	public Context context;
	public LinearLayout linearLayout;
	public List<View> tabitems = new ArrayList<View>();
	public String[] tab_titles;
	public SwitchedDelegate delegate;

	public SwitchTabWidget(Context context) {
		super(context, null);	
	}

	public SwitchTabWidget(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		this.context = context;
		TypedArray styledAttributes = context.obtainStyledAttributes( attrs, R.styleable.SwitchWidget,defStyle,0);
		// Reads the attribute at index 1 of the SwitchWidget styleable, falling back to
		// R.array.quotaTitle.
		this.tab_titles_res_id = styledAttributes.getResourceId(1, R.array.quotaTitle);
		this.tab_selected = -1;
		styledAttributes.recycle();
		setBackgroundColor(Color.parseColor("#00000000")); 
		initUI();
	}

	/**
	 * Uses a default style of 0, so values come only from attrs.
	 */
	public SwitchTabWidget(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}


	public void initUI() {
		LayoutInflater.from(context).inflate(R.layout.switchwidget_layout, this,true);							

		LinearLayout widgetLayout=(LinearLayout)findViewById(R.id.mytabwidget);
		// Clears any children of the inflated container before the tabs are added.
		widgetLayout.removeAllViews();
		Resources res = this.getResources();		
		tab_titles = res.getStringArray(tab_titles_res_id);
		int titleslen = tab_titles.length;
		for (int i=0; i < titleslen; i++) {
			TextView btn = new TextView(context);
			btn.setText(tab_titles[i]);
			btn.setTextSize(15);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT); 
			lp.weight = 1.0f;
			lp.height = LayoutParams.FILL_PARENT;
			lp.width = LayoutParams.FILL_PARENT;
			lp.setMargins(0, 0, 0, 0);
			// Each tab is at least 75dp wide, converted to pixels for this screen.
			btn.setMinWidth(ScreenSizeTool.convertDpToPixels(75, context));
			btn.setLayoutParams(lp);
			btn.setGravity(Gravity.CENTER);
			btn.setTextColor(context.getResources().getColorStateList(R.color.bankuai_tabwidget_textcolor));
			
			// With three titles this gives left, middle and right; with one title the only tab
			// takes the left background.
			if(i == 0) {
				btn.setBackgroundResource(R.drawable.switchbar_left_selector);		
			}else if(i == titleslen - 1) {
				btn.setBackgroundResource(R.drawable.switchbar_right_selector);
			}else {
				btn.setBackgroundResource(R.drawable.switchbar_mid_selector);
			}
			// The index tag is what the click listener uses as the tab position.
			btn.setTag(i);
			tabitems.add(btn);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With tab 2 selected, a click on tab 2 does nothing; a click on tab 0 sets
					// tab_selected to 0, clears every tab, selects tab 0 and passes 0 to the
					// delegate.
					if(tab_selected == -1 ||(tab_selected != (Integer)v.getTag())) {
						tab_selected = (Integer)v.getTag();
						for(View view :tabitems) {
							view.setSelected(false);
						}
						v.setSelected(true);
						delegate.onSwitched(tab_selected);
					}

				}
			});
			widgetLayout.addView(btn);
		}

	}
	/**
	 * Runs the click listener, so the delegate fires only if index differs from the current tab;
	 * an index outside tabitems makes List.get throw.
	 */
	public void setSwitched(int index) {
		tabitems.get(index).performClick();
		
	}

	public interface SwitchedDelegate {

		public void onSwitched(int position);
	}



}
