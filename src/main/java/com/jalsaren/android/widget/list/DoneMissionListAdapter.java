/*
 * Binds a JSONArray of completed tasks to list rows showing an icon, a name, a popularity figure
 * and a bonus, and opens WebViewWithOpActivity for the tapped task. setJsonArray supplies the
 * array that getCount, getItem and getView read by position. getView recycles rows through a
 * ViewHolder and rebuilds the click listener on each bind, so the taskid passed on a tap matches
 * the entry the row shows.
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

public class DoneMissionListAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;
	private JSONArray jsonArray = new JSONArray();
	/**
	 * Icons show default_error while loading or on failure, are cached in memory and on disk, are
	 * rounded with radius 20 and are decoded as RGB_565.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(20))
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public DoneMissionListAdapter(Activity context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	@Override
	public int getCount() {

		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// Out-of-range positions give null, since the JSONException is caught and logged.
			o = jsonArray.get(position);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		ViewHolder viewHolder = null;
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.cell_missiondone, null);

			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.img = (ImageView) convertView
					.findViewById(R.id.cell_newmission_icon);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.cell_newmission_name);
			viewHolder.hot = (TextView) convertView
					.findViewById(R.id.cell_newmission_hot);
			viewHolder.bounds = (TextView) convertView
					.findViewById(R.id.cell_newmission_bounds);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			// taskid is read first, so an entry without it leaves every field of a recycled row,
			// and its listener, as they were.
			String[] finfo = { jsonArray.getJSONObject(position).getString(
					"taskid") };

			ImageLoader.getInstance().displayImage(
					jsonArray.getJSONObject(position).getString("icon").trim(),
					viewHolder.img, options);
			viewHolder.title.setText(jsonArray.getJSONObject(position)
					.getString("name"));
			// Popularity is prefixed with 人气, and the bonus joins amount and name with no space:
			// bonus 10 and bonusName pts give 10pts.
			viewHolder.hot.setText("人气"
					+ jsonArray.getJSONObject(position).getString("taskPop"));
			viewHolder.bounds.setText(jsonArray.getJSONObject(position)
					.getString("bonus")
					+ jsonArray.getJSONObject(position).getString("bonusName"));
			// Set last, so a missing field above leaves the row with whatever listener it had
			// before.
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(
					context, finfo));
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return convertView;
	}

	static class MyOnClickListener implements View.OnClickListener {
		Context act;
		private String[] info;

		public MyOnClickListener(Context act, String[] item) {
			this.act = act;
			this.info = item;
		}

		@Override
		public void onClick(View v) {

			Intent webIntent = new Intent(act, WebViewWithOpActivity.class);
			// Only the taskid is passed, as contentid, together with contenttype new.
			webIntent.putExtra("contenttype", "new");
			webIntent.putExtra("contentid", info[0]);
			act.startActivity(webIntent);
		}
	}

	class ViewHolder {
		public View rootView;
		public ImageView img;
		public TextView title;
		public TextView hot;
		public TextView bounds;

	}
}
