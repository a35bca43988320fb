/*
 * Binds a JSON array of tasks to list rows that show an icon, name, popularity and bonus, and open
 * the task's page when tapped. The caller hands rows in through setJsonArray, and the list calls
 * getCount and getView. getView inflates cell_newmission or reuses a tagged cell, keeps its child
 * views in a ViewHolder, loads the icon through the shared image loader with the options below,
 * and attaches a MyOnClickListener that carries the row's taskid.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.webview.WebViewWithOpActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;

public class NewMissionListAdapter extends BaseAdapter{

	private Activity context;
	private LayoutInflater inflater;
	private JSONArray jsonArray = new JSONArray();
	
	/**
	 * Every row shares these options. default_error shows while an icon loads and when loading
	 * fails, corners get radius 20, and RGB_565 uses 2 bytes per pixel instead of 4, so a 100x100
	 * icon needs 20,000 bytes rather than 40,000.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
							     .showImageOnLoading(R.drawable.default_error) // resource or drawable
							     .showImageOnFail(R.drawable.default_error) // resource or drawable
							     .cacheInMemory(true)
							     .cacheOnDisk(true)
							     .displayer(new RoundedBitmapDisplayer(20))
							     .bitmapConfig(Bitmap.Config.RGB_565)
							     .build();
	public NewMissionListAdapter(Activity context){
    	this.context = context;
    	this.inflater = LayoutInflater.from(context);
    }	
	
	/**
	 * Swaps the rows without notifying observers, so the list shows them only after
	 * notifyDataSetChanged or a new layout. A null array makes getCount throw.
	 */
	public void setJsonArray(JSONArray jsonArray){
    	this.jsonArray = jsonArray;
    }	
	
	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object ret = null;
		try {				
			// An index outside the array raises JSONException, which is printed and returned as
			// null.
			ret = jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A view with no ViewHolder tag is built again, so only cells made here are reused.
		if(convertView == null || convertView.getTag() == null){
			convertView = inflater.inflate(R.layout.cell_newmission, null);
			
			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.img = (ImageView)convertView.findViewById(R.id.cell_newmission_icon);
			viewHolder.title = (TextView)convertView.findViewById(R.id.cell_newmission_name);
			viewHolder.hot = (TextView)convertView.findViewById(R.id.cell_newmission_hot);
			viewHolder.bounds = (TextView)convertView.findViewById(R.id.cell_newmission_bounds);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		try {
			// A missing key stops the block at that step, and the views set after it keep what the
			// reused cell showed before.
			String[] finfo={jsonArray.getJSONObject(position).getString("taskid")};
			
			// Surrounding whitespace is trimmed from the icon URL before loading.
			ImageLoader.getInstance().displayImage(jsonArray.getJSONObject(position).getString("icon").trim(), viewHolder.img, options);
			
			viewHolder.title.setText(jsonArray.getJSONObject(position).getString("name"));
			viewHolder.hot.setText("人气"+jsonArray.getJSONObject(position).getString("taskPop"));
			// The two values are joined with no separator: bonus "50" and bonusName "pts" show as
			// "50pts".
			viewHolder.bounds.setText(jsonArray.getJSONObject(position).getString("bonus")+jsonArray.getJSONObject(position).getString("bonusName"));

			// The listener is replaced on each bind, so a reused cell opens the task of the row it
			// now shows.
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(this.context, finfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		public View rootView;
		public ImageView img;
		public TextView title;
		public TextView hot;
		public TextView bounds;
	}

	static class MyOnClickListener implements View.OnClickListener{

		Context act;
		private String[] info;
		public MyOnClickListener(Context act,String[] item){
			this.act = act;			
			this.info = item;
		}
		@Override
		public void onClick(View v) {
			Intent webIntent = new Intent(act, WebViewWithOpActivity.class);
			webIntent.putExtra("contenttype", "new");
			// info holds exactly one element, the taskid set in getView.
			webIntent.putExtra("contentid", info[0]);
			act.startActivity(webIntent);		
		
		}		
	}
}
