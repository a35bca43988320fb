/*
 * Shows a list of sub-forums as a grid in a window that slides down from the top, built from the
 * JSON array passed in the "subthread" intent extra. onCreate parses the array, gives that same
 * array to the inner adapter to draw one cell per entry, and starts the slide-in animation.
 * Tapping a cell opens BankuaiActivity with that entry's fields and closes this activity. Tapping
 * the content slides it back up and finishes once the animation ends. A touch that no view handles
 * finishes the activity at once, without the animation.
 */
package com.jalsaren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.topic.BankuaiActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubThreadPopupWindow extends Activity implements OnClickListener{

	View popContent;
	GridView subGridView;
	JSONArray subThreadArray;
	/**
	 * Cells show the error drawable while loading and on failure, and images are cached in memory
	 * and on disk; RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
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

		try {
			// A parse error is only printed, so subThreadArray keeps whatever it held before.
			subThreadArray=new JSONArray(getIntent().getStringExtra("subthread"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.layout_popview_subthreadselect);
		popContent = findViewById(R.id.popcontent);
		
		// Full screen width, with the height wrapping the grid.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		findViewById(R.id.popcontent).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves from its own position to one full own-height above, so the content slides
				// up out of view.
				TranslateAnimation mHiddenAction = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
				mHiddenAction.setDuration(500);
				mHiddenAction.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hiding the view first keeps it from jumping back to its start position
						// between the animation's end and the finish.
						popContent.setVisibility(View.GONE);
						SubThreadPopupWindow.this.finish(); 
					}
				});
				popContent.startAnimation(mHiddenAction);
			}
		});
		
		subGridView=(GridView)findViewById(R.id.subThreadgridView);
		// A transparent selector removes the default highlight behind a pressed cell.
		subGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final SubThreadGridAdapter subThreadAdapter=new SubThreadGridAdapter(SubThreadPopupWindow.this);
		 // The adapter and the click listener read this same array, so a clicked position maps to
		 // the entry drawn in that cell.
		 subThreadAdapter.subArray=subThreadArray;
		 subGridView.setAdapter(subThreadAdapter);
		
		subGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent bankuaiIntent = new Intent(SubThreadPopupWindow.this, BankuaiActivity.class);
				try {
					// The entry's keys map to extras as fid to "fid", name to "fname", icon to
					// "ficonurl" and threads to "ftieshu"; if a key is missing, the extras put
					// before it are kept and the activity still starts.
					bankuaiIntent.putExtra("fid", subThreadArray.getJSONObject(position).getString("fid"));
					bankuaiIntent.putExtra("fname", subThreadArray.getJSONObject(position).getString("name"));
					bankuaiIntent.putExtra("ficonurl", subThreadArray.getJSONObject(position).getString("icon"));
					bankuaiIntent.putExtra("ftieshu", subThreadArray.getJSONObject(position).getString("threads"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(bankuaiIntent);
				SubThreadPopupWindow.this.finish();
			}

		});
		subThreadAdapter.notifyDataSetChanged();

		// Starts one full own-height above and ends in place, which is the reverse of the hide
		// animation.
		TranslateAnimation mShowAction = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500);
		popContent.startAnimation(mShowAction);		
	}


	/**
	 * Reached only for touches that no view in the window consumed; returning true marks the event
	 * handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	/**
	 * Adapter over subArray, which must be set before the grid asks for a count.
	 */
	class SubThreadGridAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		JSONArray subArray;
		public SubThreadGridAdapter(Context context){
			this.inflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return subArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the entry at position is not a JSON object.
			JSONObject jsonObject=null;
			try {
				jsonObject=subArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		
		class ViewHolder{
			public ImageView subThreadicon;
			public TextView subThreadname;
			public TextView subThreadnum;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder=null;
			// A recycled view is reused only if it carries the ViewHolder tag; otherwise a new
			// cell is inflated and tagged.
			if ((convertView != null) && (convertView.getTag() != null)) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.cell_subthread, null);
				viewHolder=new ViewHolder();
				viewHolder.subThreadicon=(ImageView)convertView.findViewById(R.id.cell_subthread_icon);
				viewHolder.subThreadname=(TextView)convertView.findViewById(R.id.cell_subthread_name);
				viewHolder.subThreadnum=(TextView)convertView.findViewById(R.id.cell_subthread_num);
				convertView.setTag(viewHolder);
			}
			try {
				JSONObject temp=subArray.getJSONObject(position);
				viewHolder.subThreadname.setText(temp.getString("name"));
				viewHolder.subThreadnum.setText(temp.getString("threads"));
				// The icon URL is trimmed before loading, so leading or trailing spaces do not
				// become part of the request.
				ImageLoader.getInstance().displayImage(temp.getString("icon").trim(), viewHolder.subThreadicon, options);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			// A keyed tag stores the position without replacing the plain ViewHolder tag read
			// above.
			convertView.setTag(R.id.cell_subthread_name, position);
			return convertView;
		}
		
	}


	@Override
	public void onClick(View v) {
		
	}

}
