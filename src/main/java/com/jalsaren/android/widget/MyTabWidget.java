/*
 * Builds a row of equal-width tabs from a string-array resource and tracks which one is selected.
 * Titles come from the styled attributes in the three-argument constructor, or later from
 * initUI(int) or setTabTitle, and every path ends in the private initUI, which inflates the
 * container and one item view per title. Each item's click listener updates tab_selected, moves
 * the selected state from curview to the clicked view, and reports to delegate when the index
 * changed and needcallback is set. setSelectedTab goes through the same listener via performClick,
 * so selection by touch and by code share one path.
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

public class MyTabWidget extends FrameLayout {
    public int tab_titles_res_id;
    public int tab_style_res_id;
    public int tabline_style_res_id;
    public int tabtext_style_res_id;
    /**
     * Index from attribute 4 that seeds tab_selected; defaults to 0.
     */
    public int tab_default_selected;
    /**
     * initUI marks the item at this index as selected, so it must hold the wanted index before
     * titles are loaded.
     */
    public int tab_selected = 0;

    public String[] tab_titles;
    public LinearLayout linearLayout;
    /**
     * Item views in title order; a view's position here equals its tag, which setSelectedTab
     * relies on.
     */
    public List<View> tabitems = new ArrayList<View>();
    /**
     * The item drawn as selected; the click listener clears its state before replacing it.
     */
    public View curview;
    public Context context;
    /**
     * When false, clicks change the selection without calling delegate; only setSelectedTab writes
     * it, and the value stays in force for later clicks until the next setSelectedTab call.
     */
    public boolean needcallback = true;

    public interface TabWidgetClickDelegate {
        public void onTabWidgetClicked(View v, int position);
    }

    public TabWidgetClickDelegate delegate;

    public MyTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TabWidget, defStyle, 0);
        // Styleable entries are read by index: 1 titles array, 2 line style, 3 text style, 4
        // default selection; 0 means the attribute is absent.
        tab_titles_res_id = a.getResourceId(1, 0);
        // The tab style is this fixed drawable and is not read from the attributes.
        tab_style_res_id = R.drawable.switchbartextcolor;
        tabline_style_res_id = a.getResourceId(2, 0);
        tabtext_style_res_id = a.getResourceId(3, 0);
        tab_default_selected = a.getInt(4, 0);
        tab_selected = tab_default_selected;
        // Values must be copied out before recycle, since the TypedArray cannot be used
        // afterwards.
        a.recycle();
        // Without a titles attribute no tabs are built, and a caller must load titles through
        // initUI(int) or setTabTitle.
        if (tab_titles_res_id != 0) {
            Resources res = getResources();
            tab_titles = res.getStringArray(tab_titles_res_id);
            initUI(context);
        }
    }

    public MyTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads no attributes and builds no tabs; tab_selected stays 0.
     */
    public MyTabWidget(Context context) {
        super(context, null);
        this.context = context;
    }

    /**
     * Passes null attributes, so every styled value falls back to its default and no tabs are
     * built here.
     */
    public MyTabWidget(Context context, int titles_res_id) {
        this(context, null, 0);
    }

    /**
     * Rebuilds the tabs from a new array while keeping tab_selected, the same effect as
     * setTabTitle.
     */
    public void initUI(int titles_res_id) {
        Resources res = getResources();
        tab_titles = res.getStringArray(titles_res_id);
        initUI(context);
    }

    @SuppressWarnings("deprecation")
    private void initUI(Context context) {
        // A second call (new titles) replaces the tabs built before.
        removeAllViews();
        tabitems.clear();
        // Attaching the inflated container to this FrameLayout is what lets findViewById below
        // find the inner LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.tabwidget_layout, this,
                true);
        linearLayout = (LinearLayout) findViewById(R.id.mytabwidget);
        linearLayout.removeAllViews();
        // Example: three titles give items tagged 0, 1 and 2; with tab_selected 1 the middle item
        // starts selected and becomes curview, and with an index out of range no item starts
        // selected.
        for (int i = 0; i < tab_titles.length; i++) {
            View tabitem = LayoutInflater.from(context).inflate(
                    R.layout.tabwidget_item_layout, null, false);
            if (tab_selected == i) {
                tabitem.setSelected(true);
                curview = tabitem;
            }
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Full size plus weight 1 gives every tab an equal share of the row's width.
            dlp.weight = 1;
            tabitem.setLayoutParams(dlp);

            tabitem.setBackground(context.getResources().getDrawable(
                    R.drawable.banma_luntan_bgselector));

            ImageView baseline = (ImageView) tabitem
                    .findViewById(R.id.tabwidget_line);
            baseline.setBackgroundResource(R.color.stock_red);
            // The underline gets a color but stays hidden on every tab.
            baseline.setVisibility(View.GONE);
            TextView tabtitle = (TextView) tabitem
                    .findViewById(R.id.tabwidget_title);
            tabtitle.setText(tab_titles[i]);
            // The tag carries the index back to the click listener.
            tabitem.setTag(i);
            tabitems.add(tabitem);
            tabitem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = Integer.parseInt(v.getTag().toString());
                    // Clicking the current tab skips the callback but still reasserts the selected
                    // state below.
                    if (tab_selected != index) {
                        tab_selected = index;
                        if (needcallback) {
                            // Passes the widget itself, not the clicked item, along with the new
                            // index.
                            delegate.onTabWidgetClicked(MyTabWidget.this,
                                    tab_selected);
                        }
                    }
                    if (v != curview) {
                        if (curview != null) {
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

    public void setTabTitle(int resid) {
        Resources res = getResources();
        tab_titles = res.getStringArray(resid);
        initUI(context);
    }

    public void setSelectedTab(int index) {
        setSelectedTab(index, true);
    }

    public void setSelectedTab(int index, boolean needcallback) {
        this.needcallback = needcallback;
        // The index must lie within tabitems or get throws; performClick runs the listener at
        // once, so it sees the needcallback value set just above.
        tabitems.get(index).performClick();
    }
}
