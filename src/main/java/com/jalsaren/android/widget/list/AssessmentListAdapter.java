/*
 * Binds a JSONArray of assessment entries to list rows, one JSON object per row, each showing an
 * icon, title, game name, category line, score and a download button. setJsonArray supplies the
 * array, and getCount, getItem and getView all read it by position. getView reuses rows through a
 * ViewHolder, fills the views and attaches fresh listeners. Tapping a row opens WebViewActivity
 * with the entry's ids, and tapping the download icon starts AppFileDownUtils when the entry has a
 * URL.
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
import android.widget.Toast;

import com.jalsaren.android.widget.AppFileDownUtils;
import com.jalsaren.banma.R;
import com.jalsaren.webview.WebViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;

public class AssessmentListAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;
	private JSONArray jsonArray = new JSONArray();
	/**
	 * Shared by every row: default_error shows while an icon loads and when it fails, images are
	 * cached in memory and on disk, corners are rounded with radius 20, and RGB_565 stores two
	 * bytes per pixel with no alpha.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(20))
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public AssessmentListAdapter(Activity context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the reference, so the list redraws from the new array once the caller calls
	 * notifyDataSetChanged; a null array would make getCount throw.
	 */
	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	@Override
	public int getCount() {

		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position outside the array, because the JSONException from get is
		// caught and only logged.
		Object o = null;
		try {
			o = jsonArray.get(position);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so ids follow array order and change when a new array is
		// set.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		ViewHolder viewHolder = null;
		// A view with no tag did not come from this method, so it is inflated anew rather than
		// cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.cell_assessmentlist, null);

			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.img = (ImageView) convertView
					.findViewById(R.id.cell_assessment_icon);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.cell_assessment_title);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.cell_assessment_name);
			viewHolder.gametype = (TextView) convertView
					.findViewById(R.id.cell_assessment_type);
			viewHolder.point = (TextView) convertView
					.findViewById(R.id.cell_assessment_point);
			viewHolder.xiazai = (ImageView) convertView
					.findViewById(R.id.cell_assessment_xiazai);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Any missing key throws JSONException and stops binding at that point, so on a recycled
		// row the fields after it keep the previous entry's values.
		try {
			String[] finfo = {
					jsonArray.getJSONObject(position).getString("aid"),
					jsonArray.getJSONObject(position).getString("fid"),
					jsonArray.getJSONObject(position).getString("tid"),
					jsonArray.getJSONObject(position).getString("typeid") };
			String[] dinfo = { jsonArray.getJSONObject(position).getString(
					"downloadUrl") };
			ImageLoader.getInstance().displayImage(
					jsonArray.getJSONObject(position).getString("icon").trim(),
					viewHolder.img, options);

			viewHolder.title.setText(jsonArray.getJSONObject(position).getString("title"));
			viewHolder.name.setText(jsonArray.getJSONObject(position).getString("gameName"));
			String operators = jsonArray.getJSONObject(position).getString("operators");
			// getString yields the text "null" for a JSON null, so it is treated like absence:
			// catename "RPG" with operators "X" reads "RPG|X", and with null it reads "RPG".
			if(operators!=null&&!"null".equals(operators)){
				operators = "|"+operators;
			}else{
				operators = "";
			}
			viewHolder.gametype.setText(jsonArray.getJSONObject(position).getString("catename")+operators);
			// The score must parse as a float, so "4" is shown as "4.0".
			viewHolder.point.setText(Float.parseFloat(jsonArray.getJSONObject(
					position).getString("score")) + "");
			// Listeners are rebuilt on every bind so a recycled row never keeps the ids or URL of
			// the entry it showed before.
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(
					context, finfo));
			if("".equals(jsonArray.getJSONObject(position).getString("downloadUrl"))){
				viewHolder.xiazai.setImageResource(R.drawable.down02);
			}else{
				viewHolder.xiazai.setImageResource(R.drawable.down01);
			}
			viewHolder.xiazai.setOnClickListener(new XiazaiOnClickListener(
					context, dinfo));

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds aid, fid, tid and typeid in that order, and sends them as the extras aid, threadid,
	 * contentid and typeid.
	 */
	static class MyOnClickListener implements View.OnClickListener {
		private Context activity;
		private String[] info;

		public MyOnClickListener(Context act, String[] item) {
			activity = act;
			info = item;
		}

		@Override
		public void onClick(View v) {

			Intent webIntent = new Intent(activity, WebViewActivity.class);
			webIntent.putExtra("contenttype", "article");
			webIntent.putExtra("aid", info[0]);
			webIntent.putExtra("threadid", info[1]);
			webIntent.putExtra("contentid", info[2]);
			webIntent.putExtra("typeid", info[3]);
			activity.startActivity(webIntent);

		}
	}

	static class XiazaiOnClickListener implements View.OnClickListener {
		private Context activity;
		private String[] info;

		public XiazaiOnClickListener(Context act, String[] item) {
			activity = act;
			info = item;
		}

		@Override
		public void onClick(View v) {
			// An empty URL only shows a toast; otherwise AppFileDownUtils gets the URL and the
			// current time in milliseconds as a string.
			if ("".equals(info[0])) {
				Toast.makeText(activity, "暂无下载链接", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();
				AppFileDownUtils appDown = new AppFileDownUtils(activity, null,
						info[0], System.currentTimeMillis() + "");
				appDown.start();
			}
		}
	}

	class ViewHolder {
		public View rootView;
		public ImageView img;
		public TextView title;
		public TextView name;
		public TextView gametype;
		public TextView point;
		public ImageView xiazai;

	}
}
