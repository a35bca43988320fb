/*
 * Hosts a reply composer shown as a full-width strip: it reads the forum ids and the reply target
 * from the launching intent, lets the user pick up to nine images into a grid, and posts the text,
 * images and watermark flag from a worker thread. The outcome comes back on okresphandler. A
 * global-layout listener measures how much of the screen the soft keyboard covers. It uses that
 * height to swap between the keyboard and an image panel of the same size, switching the window
 * between pan and resize modes. The flags isKeyBoardShow and isBQViewShow are shared by that
 * listener and onClick, so both must update them together.
 */
package com.jalsaren.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.ScreenSizeTool;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class FeedbackPopupWindow extends BaseActivityWithDialog implements
		View.OnClickListener,CustomRelativeLayout.OnSizeChangedListener {

	ImageGridAdapter adapter;

	RelativeLayout feedback_imgcontent;

	boolean isAddimgBtnClick = false; // 用户是否点击过添加图片按钮

	int screenHeight = 0;// 屏幕高度
	/**
	 * Latched from the first non-zero height difference the layout listener sees; it then sizes
	 * the image panel and lifts the send button.
	 */
	int keyheight = 0; // 软件盘弹起后所占高度

	String lastInputMode = SOFT_INPUT_ADJUST_RESIZE; // 键盘弹出的模式

	EditText feedbackContent;
	
	CustomRelativeLayout rootview;
	
	CheckBox watermarkflag;
	
	/**
	 * Sent with the reply as "1" or "0", taken from the checkbox at send time.
	 */
	String watermark="0";

	GridView imageGrid;

	/**
	 * Request code that matches the picker result in onActivityResult to the picker launched from
	 * the plus cell.
	 */
	int REQUEST_IMAGE = 300001;
	
	int imgWidth = 0;
	
	View feedback_addimg;

	/**
	 * Paths of the chosen images; the grid shows one extra cell after them for adding more.
	 */
	List<String> imagelist = new ArrayList<String>();
	
	String fid = "";
	String tid = "";
	String rid = "0";
	String typeid="0";
	String name="";
	String type="thread";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every extra is read without a fallback, so these replace the field initialisers;
		// getStringExtra returns null for a missing extra.
		fid = getIntent().getStringExtra("fid");
		tid = getIntent().getStringExtra("tid");
		rid = getIntent().getStringExtra("rid");
		typeid = getIntent().getStringExtra("typeid");
		name = getIntent().getStringExtra("name");
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.layout_popview_feedback);
		feedbackContent = (EditText) findViewById(R.id.pop_feedback_content);
		feedback_addimg=findViewById(R.id.feedback_addimg);
		// A non-null name means replying to that commenter's comment; otherwise the reply targets
		// the thread itself and rid is forced back to "0".
		if(name!=null){
			feedbackContent.setHint("回复 @"+name+" 的评论");
		}else{
			feedbackContent.setHint("回复主贴");
			rid = "0";
		}
		// The add-image button is made visible only for type "thread"; other types keep whatever
		// visibility the layout gives it.
		if(type!=null&&"thread".equals(type)){
			feedback_addimg.setVisibility(View.VISIBLE);
		}
		feedback_imgcontent =  (RelativeLayout)findViewById(R.id.feedback_imgcontent);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Clicks inside the content are consumed here with a hint toast, so they never reach
		// onTouchEvent, which would close the window.
		findViewById(R.id.popcontent).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
				
			}
			
		});
		
		imageGrid = (GridView) findViewById(R.id.img_list);
		imageGrid.setSelector(getResources().getDrawable(R.drawable.listcell_hintcolor));
		adapter = new ImageGridAdapter(FeedbackPopupWindow.this);
		// Each image cell stores its list index under one tag key, and the plus cell is marked
		// "plus" under another. For example, long-pressing the third image reads index 2 and
		// removes imagelist entry 2.
		imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				String tag = (String)view.getTag(R.id.addhealfund_edit_btn);
				if(!"plus".equals(tag)){
					// Unboxing to int makes remove() pick the by-index overload rather than
					// remove(Object).
					int tempid = (Integer) view.getTag(R.id.cell_subthread_name);
					imagelist.remove(tempid);
					adapter.notifyDataSetChanged();
				}
				return true;
			
			}
		});
		// Only the plus cell reacts to a tap; it opens the multi-select picker with the camera
		// allowed and a limit of 9.
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String tag = (String)view.getTag(R.id.addhealfund_edit_btn);
				if ("plus".equals(tag)) {
					Intent intent = new Intent(FeedbackPopupWindow.this,
							MultiImageSelectorActivity.class);
					// 是否显示调用相机拍照
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA,
							true);
					// 最大图片选择数量
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT,
							9);
					// 设置模式 (支持 单选/MultiImageSelectorActivity.MODE_SINGLE
					// 或者 多选/MultiImageSelectorActivity.MODE_MULTI)
					intent.putExtra(
							MultiImageSelectorActivity.EXTRA_SELECT_MODE,
							MultiImageSelectorActivity.MODE_MULTI);
					startActivityForResult(intent, REQUEST_IMAGE);
				}

			}
		});
		imageGrid.setAdapter(adapter);
		watermarkflag=(CheckBox)findViewById(R.id.watermarkflag);
		rootview=(CustomRelativeLayout)findViewById(R.id.pop_feedback_root);
		rootview.setOnSizeChangedListener(this);
		ViewTreeObserver viewTreeObserver = rootview.getViewTreeObserver();  
        // Compares the root view height with the visible window frame to decide whether the
        // keyboard is up. For example, a root of 1920 and a visible frame of 1100 give a
        // difference of 820, which becomes keyheight the first time.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
            @Override  
            public void onGlobalLayout() {  
            	   Rect r = new Rect();
                   rootview.getWindowVisibleDisplayFrame(r);

                   // The screen height is captured once, on the first layout pass.
                   if (screenHeight == 0) {
                	   screenHeight =rootview.getRootView().getHeight();// 屏幕高度
        			}

                   int visible = r.bottom - r.top;
                   int heightDifference = screenHeight - visible;
                   if (keyheight == 0 && heightDifference != 0) {
                	   keyheight = heightDifference;
                   }

                   // A difference equal to keyheight counts as keyboard shown: the image panel is
                   // closed and the send button is raised above the keyboard.
                   if (heightDifference == keyheight) {
                       // 软键盘弹出
                       if (isBQViewShow) { // 如果已经显示图片面板，隐藏
                           hideBQView();
                           setMarginBottom();
                           isBQViewShow = false;
                       }

                       isKeyBoardShow = true;
                   } else if (heightDifference == 0) {
                       if (isADJUST_PAN && isKeyBoardShow) {
                           // 软键盘隐藏
                           if (isBQViewShow) { // 如果已经显示图片面板。隐藏
                               hideBQView();
                               isBQViewShow = false;
                           }
                           isKeyBoardShow = false;
                        
                           setADJUST_RESIZE();
                       }

                       setMarginBottomNormal();
                   }

                   // Makes the panel match the flags: the keyboard alone hides it, the panel flag
                   // alone shows it at keyheight, and neither hides it. When both flags are true
                   // its visibility is left as is.
                   if (isKeyBoardShow && isBQViewShow == false) {
                       hideBQView();
                   } else if (isBQViewShow && isKeyBoardShow == false) {
                       
                       showBQView();
                   } else if ((isBQViewShow == false && isKeyBoardShow == false)) {

                       hideBQView();
                   }
            }  
          }); 

	}

	  // 当键盘弹出隐藏的时候会 调用此方法。  
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only logs; the keyboard handling lives in the global-layout listener.
		Log.i("banma", "sizechange");
	}

	/**
	 * Any touch that no view consumes hides the keyboard and closes the activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			keyboardHide();
				finish();
		return true;
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The flags are set before the keyboard is hidden and pan mode is applied. That way, when
		// the next layout sees a zero difference, isKeyBoardShow is already false, and the
		// listener keeps the panel shown instead of resetting it. If the panel is already shown,
		// nothing changes. If the keyboard has never appeared, keyheight is still 0 and the panel
		// gets zero height.
		case R.id.feedback_addimg:
			isAddimgBtnClick = true;
			if (isKeyBoardShow == true && isBQViewShow == false
					) {
				isBQViewShow = true;
				isKeyBoardShow = false;
				setMarginBottomNormal();
				keyboardHide();
				setADJUST_PAN();
				showBQView();

			} else if (isBQViewShow == false && isKeyBoardShow == false
					) {
				isBQViewShow = true;
				isKeyBoardShow = false;
				setMarginBottomNormal();
				setADJUST_PAN();
				showBQView();

			}
			
			break;
		case R.id.feedback_btn:
			// Only a non-empty text is sent; whitespace-only text passes this check.
			if(!"".equals(feedbackContent.getText().toString())){
				if(watermarkflag.isChecked()){
					watermark="1";
				}else{
					watermark="0";
				}
				showLoadingDialog("");
				// The upload runs on a new thread, and okresphandler is passed in so the result is
				// handled on the handler's thread. Exceptions are only printed.
				new Thread(new Runnable() {
					public void run() {
						try {
							HttpUtil.feedback(imagelist, SystemSetting.BANMA_URL + "forum/replay",
									fid, tid, typeid,rid,watermark, SystemSetting.token,
									feedbackContent.getText().toString(),
									AppUtils.getTokenID(), "android", okresphandler);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE) {
			if (resultCode == RESULT_OK) {
				// 获取选择结果
				List<String> path = data
						.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
				// The picker result replaces the list instead of appending to it; a cancelled pick
				// leaves the list unchanged.
				imagelist = path;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Created during construction with no looper argument, so it handles messages on the main
	 * thread. what 0 means success: it sets result 10000 and closes. Any other value shows a
	 * failure toast and leaves the composer open.
	 */
	Handler okresphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				DismissLoadingDialog();
				Toast.makeText(getApplicationContext(), "回复成功",
						Toast.LENGTH_SHORT).show();
				setResult(10000);
				finishActivity(SystemSetting.FEEDBACKCODE);
				finish();
			} else {
				DismissLoadingDialog();
				Toast.makeText(getApplicationContext(), "回复失败",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	public void keyboardHide() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the text field's window token, so it works whichever view has focus in this window.
		imm.hideSoftInputFromWindow(feedbackContent.getWindowToken(), 0);
	}

	private void hideBQView() {
		feedback_imgcontent.setVisibility(View.GONE);
	}

	private void showBQView() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) feedback_imgcontent
				.getLayoutParams();
		// The panel takes the measured keyboard height, so swapping between the two keeps the
		// layout the same height.
		lp.height = keyheight;
		feedback_imgcontent.setLayoutParams(lp);

		feedback_imgcontent.setVisibility(View.VISIBLE);
	}

	private boolean isADJUST_PAN = false; // 是否是顶
	private boolean isADJUST_RESIZE = false; // 是否是自适应

	/**
	 * Pan mode keeps the window from being resized while the panel takes the keyboard's place.
	 */
	private void setADJUST_PAN() {
		isADJUST_RESIZE = false;
		isADJUST_PAN = true;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Resize mode goes with the hidden-keyboard state; it is restored when the keyboard closes
	 * after pan mode.
	 */
	private void setADJUST_RESIZE() {
		isADJUST_RESIZE = true;
		isADJUST_PAN = false;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private final static String SOFT_INPUT_ADJUST_RESIZE = "resize";
	private boolean isKeyBoardShow = false; // 软键盘展示状态
	private boolean isBQViewShow = false; // 图片面板展示状态


	/**
	 * 设置底部距离
	 */
	private void setMarginBottom() {

		// Places the send button keyheight plus 5dp above the bottom, so it sits just over the
		// keyboard.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(
				R.id.feedback_btn).getLayoutParams();
		lp.bottomMargin = (int) (keyheight + AppUtils.dpToPx(context, 5));
		findViewById(R.id.feedback_btn).setLayoutParams(lp);

	}

	private void setMarginBottomNormal() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(
				R.id.feedback_btn).getLayoutParams();
		// Back to only the 5dp gap, used whenever the keyboard is not covering the window.
		lp.bottomMargin = (int) AppUtils.dpToPx(context, 5);
		findViewById(R.id.feedback_btn).setLayoutParams(lp);
	}

	/**
	 * Backs the image grid from imagelist; the position equal to imagelist.size() is always the
	 * plus cell.
	 */
	class ImageGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ImageGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// The extra count is the plus cell, so an empty list still shows one cell.
			return imagelist.size() + 1;
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return imagelist.get(position);
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A view is reused only if it carries a holder tag. Plus cells only get a keyed tag,
			// so they are never recycled as image cells.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = inflater.inflate(R.layout.cell_imgegrid, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Four square cells fit across the screen after 25dp of spacing. For example, a 1080px
			// width with 25dp at 75px gives (1080-75)/4 = 251.
			imgWidth = (SystemSetting.screen_width - ScreenSizeTool
					.convertDpToPixels(25, context)) / 4;

			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					imgWidth, imgWidth);
			if (position == imagelist.size()) {
				// The plus cell is inflated fresh, replacing the view and holder prepared above.
				convertView = inflater.inflate(R.layout.layout_addpic, null);
				convertView.setTag(R.id.addhealfund_edit_btn, "plus");

			} else {
				String temp = imagelist.get(position);

				// Loads the local file cropped to an imgWidth square, showing the background
				// colour until it loads.
				Picasso.with(context).load(new File(temp))
						.placeholder(R.color.bg).resize(imgWidth, imgWidth).centerCrop()
						.into(viewHolder.image);

				// Stores the list index that the long-press handler reads back to remove this
				// image.
				convertView.setTag(R.id.cell_subthread_name, position);

			}
			convertView.setLayoutParams(param);

			return convertView;
		}

		class ViewHolder {

			public ImageView image;
		}
	}

}
