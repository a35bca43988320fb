/*
 * Shows a swipeable banner of ad images taken from a JSON array, with one indicator dot per image.
 * Callers set the data with initData, then call initUI to build one Picasso-loaded ImageView per
 * entry and attach the pager adapter, then initPoint to build the dots; setCurDot relies on those
 * dots existing. Swipes update currentItem through the page listener, and playAD advances from it,
 * wrapping at the end. The listener posts message 2 when dragging starts, and message 1 three
 * seconds after scrolling stops, to the public handler, which the owner must assign before the
 * user scrolls.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.ADopenActivityHelper;
import com.jalsaren.banma.util.ScreenSizeTool;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ADpageView extends FrameLayout 
{
	/**
	 * Pages, one per ad, in adlist order; instantiateItem hands these same instances to the pager.
	 */
	private List<ImageView> imageViewsList;
	/**
	 * Indicator dots, index-aligned with imageViewsList; null until initPoint runs.
	 */
	private List<ImageView> dotViewsList;
	private ViewPager viewPager;
	MyPagerAdapter adapter;
	public Handler handler;
	Context context;
	/**
	 * Page count used by the adapter, the dots and playAD; set together with adlist in initData.
	 */
	private int IMAGE_COUNT = 0;
	private JSONArray adlist = new JSONArray();
	private int currentItem = 0; // 当前图片的索引号
	public interface ADClickDelegate
	{
		public void onADClicked(String action);
	}
	public ADClickDelegate delegate;
	
	private int point_resid;
	/** 上一次选中的图片的索引 */
	private int lastItem = 0;

    public ADpageView(Context context)
    {
        this(context, null);
    }

    public ADpageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ADpageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ADPageView, defStyle, 0);
		// Index 0 of the ADPageView styleable selects the dot drawable, falling back to
		// R.drawable.point when unset.
		point_resid=a.getResourceId(0, R.drawable.point);
        // The TypedArray must be recycled once read, since it is a pooled object.
        a.recycle();
    }
    
    public void initData(JSONArray adArray)
    {
    	// Only stores the count and the array; nothing is rebuilt here, so initUI and initPoint
    	// must run after this to reflect new data.
    	IMAGE_COUNT = adArray.length();
    	adlist = adArray;
    }
	
	public void initUI() 
	{  
		// Attaching to this view lets the findViewById calls below locate the pager and the dot
		// row inside it.
		LayoutInflater.from(context).inflate(R.layout.adpageview_layout,this,true);
		imageViewsList = new ArrayList<ImageView>();
		for (int n = 0; n < adlist.length(); n++)
		{
			ImageView imageView = new ImageView(context);
			// A missing "icon" or "url" key throws here and is swallowed; the ImageView is still
			// added below, so the page count stays equal to IMAGE_COUNT.
			try
			{
				Picasso.with(context)
				.load(adlist.getJSONObject(n).getString("icon"))
				.placeholder(R.color.bg)
				.into(imageView);
				
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The url is kept on the view's tag so the shared click handler reads it back from
				// whichever page was tapped.
				imageView.setTag(adlist.getJSONObject(n).getString("url"));
				imageView.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						try
						{
							Log.i("smartcity", "ad click"+(String) v.getTag());
							String url=(String) v.getTag();
							ADopenActivityHelper.DealwithUrl(context,url,"","");
						}
						catch(Exception e)
						{
							e.fillInStackTrace();
						}
					}
				});
			}
			catch(Exception e)
			{
				e.fillInStackTrace();
			}
			
			imageViewsList.add(imageView);
		}
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setFocusable(true);
		adapter=new MyPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}
	
	public void initPoint()
	{
		LinearLayout linearLayout=(LinearLayout) findViewById(R.id.adpageviewll);
		linearLayout.removeAllViews();
		dotViewsList=new ArrayList<ImageView>();
		// One dot per page, each 8dp square with 3dp side margins, so neighbouring dots sit 6dp
		// apart.
		for(int i=0;i<IMAGE_COUNT;i++)
		{
			 ImageView dotview=new ImageView(getContext());
			 
			 LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(
					 ScreenSizeTool.convertDpToPixels(8f, getContext()),
					 ScreenSizeTool.convertDpToPixels(8f, getContext()));
			 dlp.setMargins(
					 ScreenSizeTool.convertDpToPixels(3f, getContext()),
					 0,
					 ScreenSizeTool.convertDpToPixels(3f, getContext()),
					 0);
			 
			 dotview.setLayoutParams(dlp);
			 dotview.setBackgroundColor(Color.parseColor("#00000000"));
			 dotview.setImageResource(point_resid);
			 // All dots start enabled, so none is marked as selected until the first page
			 // selection.
			 dotview.setTag(i);
			 dotview.setEnabled(true);
			 dotViewsList.add(dotview);
			 linearLayout.addView(dotview);
		}
	}

    /**
     * 销毁ImageView资源，回收内存
     */
    private void destroyBitmaps() 
    {

        // Clears each drawable's callback so the drawable no longer references its ImageView;
        // needs initUI to have built imageViewsList.
        for (int i = 0; i < IMAGE_COUNT; i++) 
        {
            ImageView imageView = imageViewsList.get(i);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null)
            {
                // 解除drawable对view的引用
                drawable.setCallback(null);
            }
        }
    }

	public void playAD()
	{
		// The empty check keeps the modulo below from dividing by zero when there are no ads.
		if(adlist.length()==0)
		{
			
		}
		else
		{
			// Wraps to the first page: with 3 ads and currentItem 2, (2 + 1) % 3 = 0.
			currentItem = (currentItem + 1) % IMAGE_COUNT;
			try
			{
				viewPager.setCurrentItem(currentItem, true);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	public void initADPos(int pos)
	{
		// Sets the index playAD advances from; the pager itself is not moved.
		currentItem = pos;
	}
	/** 设置选中的tip的背景 */
	private void setCurDot(int position)
	{
		// 先让所有点都变成可点击的，再让position位置的点不可点击
		for(ImageView d:dotViewsList)
		{
			d.setEnabled(true);
		}
		// The selected dot is marked by being the only disabled one.
		dotViewsList.get(position).setEnabled(false);
	}
	
	public void setCurItem(int pos)
	{
		
	}
	
	
	private class MyPagerAdapter extends PagerAdapter 
	{

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
		}

		@Override
		public void finishUpdate(View container) 
		{
		}
		@Override
		public int getCount() 
		{
			// Taking the count from IMAGE_COUNT means it must match the size of imageViewsList,
			// which initUI keeps.
			return IMAGE_COUNT;
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			ImageView view=imageViewsList.get(position);
			// A page view can still be attached from an earlier instantiation because destroyItem
			// never removes it; adding a view that already has a parent throws, so it is detached
			// first.
			ViewParent vp=view.getParent();
			if(vp!=null)
			{
		            ViewGroup parent = (ViewGroup)vp;
		            parent.removeView(view);
		    }
			 
			((ViewPager) container).addView(imageViewsList.get(position));

			// Returning the view itself is what lets isViewFromObject match by identity.
			return imageViewsList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == object;
		}

		@Override
		public void startUpdate(View container)
		{
			
		}

		@Override
		public Parcelable saveState() 
		{
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) 
		{
		}
	}
	
	
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			switch (state) 
			{
			case ViewPager.SCROLL_STATE_DRAGGING:
				// Dragging sends message 2 at once; other states such as settling send nothing.
				handler.sendEmptyMessage(2);
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				handler.sendEmptyMessageDelayed(1, 3000);// 表示3秒之后立即执行handler.sendEmptyMessage(1);
				break;

			}
		}

		/**
		 * onPageScrolled:当页面在滚动的时候会不断的回调这个方法。position为当前的页面。positionOffset：滚动的百分比。positionOffsetPixels：滚动的像素点。
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
		}

		/**
		 * onPageSelected:当页面被选中的时候就会回调这个方法。position：当前选中页面的索引号
		 */
		@Override
		public void onPageSelected(int position)
		{
			lastItem = currentItem;
			// Keeping currentItem in step with swipes makes the next playAD continue from the page
			// the user chose.
			currentItem = position;
			setCurDot(position);
		}
	}
}
