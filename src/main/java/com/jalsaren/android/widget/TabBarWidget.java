/*
 * A bottom tab bar: each tab is an inflated item view with an icon and a title. It starts with
 * four built-in titles matched by index to four icons, and setTabTitle swaps the titles and
 * rebuilds the bar. The starting tab comes from a styled attribute and is marked selected without
 * calling the delegate. A click moves the selected state from curview to the clicked view and
 * calls the delegate only when the index changes.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaren.banma.R;

import java.util.ArrayList;
import java.util.List;

public class TabBarWidget extends FrameLayout {

	public int tab_style_res_id;
	/**
	 * Index of the current tab; also used during a rebuild to choose which new item starts out
	 * selected.
	 */
	public  int tab_selected;
	public int tab_default_selected;
	String[] tab_titles = {"看帖","排行榜","礼包","我"};
	
	/**
	 * Indexed together with tab_titles, so there must be an icon at every title index.
	 */
	int[] mIcon = {R.drawable.tab1,R.drawable.tab2,
			R.drawable.tab3,R.drawable.tab4};
	
	public int tab_titles_res_id;
	public int tabtext_style_res_id;
	public int tabline_style_res_id;
	public Context context;
	public LinearLayout linearLayout;
	public List<View> tabitems = new ArrayList<View>();
	/**
	 * The view currently in the selected state, so the next click can clear it.
	 */
	public View curview;

	public TabBarWidget(Context context) {
       super(context, null);	
	}
	
	public TabBarWidget(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		this.context = context;
	    TypedArray styledAttributes = context.obtainStyledAttributes( attrs, R.styleable.TabWidget,defStyle,0);
		// Reads the attribute at index 4 of the TabWidget styleable as the starting tab,
		// defaulting to 0.
		this.tab_default_selected = styledAttributes.getInt(4,0);
		this.tab_selected  = this.tab_default_selected;
		Resources  res = this.getResources();
		styledAttributes.recycle();       
		initUI(context);
	}

	public TabBarWidget(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}


	private void initUI(Context context) {
		// A second call (new titles) replaces the tabs built before.
		removeAllViews();
		tabitems.clear();
		LayoutInflater.from(context).inflate(R.layout.layout_tabbar,this,true);
		linearLayout = (LinearLayout)findViewById(R.id.tabbarcontent);
		linearLayout.removeAllViews();		
		for(int i=0; i< tab_titles.length; i++) {
			final View tabitem = getTabItemView(i);		
			// Selection is set here without calling the delegate, so the starting tab never
			// produces a callback.
			if(tab_selected == i) {
				tabitem.setSelected(true);
				curview  = tabitem;
			}
			
			// Equal weights split the bar's width evenly among the tabs.
			LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			dlp.weight = 1.0f;
			tabitem.setLayoutParams(dlp);
			tabitem.setTag(i);
			tabitems.add(tabitem);
			tabitem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the Integer index set above, read back through its string
					// form.
					int index = Integer.parseInt(v.getTag().toString());
					// Clicking the current tab again skips the delegate but still updates the
					// selected state below.
					if(tab_selected !=index) {
						tab_selected = index;
						delegate.onTabItemClicked(tab_selected);
					}
					if(v != curview) {
						if(curview != null) {
							curview.setSelected(false);
						}			
						curview = v;
					}
					v.setSelected(true);
				}
			});
			linearLayout.addView(tabitem);
		}
	}
	
	/**
	 * Inflates a new item for index i with mIcon[i] as the icon and tab_titles[i] as the text.
	 */
	public View getTabItemView(final int i) {
		View view = LayoutInflater.from(context).inflate(R.layout.baseview_tabitem_layout, null);
		ImageView imageView= (ImageView) view.findViewById(R.id.baseView_tabItem_imgView);
		imageView.setImageResource(mIcon[i]);
		ImageView lineView = (ImageView)view.findViewById(R.id.baseView_tabItem_lineView);
		TextView textView = (TextView)view.findViewById(R.id.baseView_tabItem_textView);
		textView.setText(tab_titles[i]);				
		return view; 
	}
		
		/**
		 * tab_selected is kept, so the same index is selected in the rebuilt bar.
		 */
		public void setTabTitle(int resid) {
			Resources res = this.getResources();		
			tab_titles = res.getStringArray(resid);
			initUI(context);
	}

	/**
	 * Goes through the click listener, so the delegate fires only if i differs from tab_selected.
	 */
	public void setSelectedTab(int i) {
		tabitems.get(i).performClick();
	}

	public interface TabItemClickDelegate {

		void onTabItemClicked(int position);
	}

	/**
	 * Called on each click that changes the index; it must be set before such a click.
	 */
	public TabItemClickDelegate delegate;

}
