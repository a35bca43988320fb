/*
 * Binds a JSONArray of sections to list rows showing an icon, a name, today's post count and two
 * totals, and opens BankuaiActivity for the tapped section. setJsonArray supplies the array, which
 * getCount, getItem and getView read by position. getView recycles rows through a ViewHolder and
 * also stores the row's fid, name, icon and threads strings, plus its linksub value, as keyed tags
 * on the row view. The Activity passed in must be a BaseActivity, because the click listener casts
 * it.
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
import com.jalsaren.banma.index.BaseActivity;
import com.jalsaren.banma.topic.BankuaiActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class BankuaiListAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;
	private JSONArray jsonArray = new JSONArray();
	/**
	 * Same caching and placeholders as the other list adapters, but icons are drawn without
	 * rounded corners.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public BankuaiListAdapter(Activity context) {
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
		// Keyed tags set further down do not affect getTag(), so only the ViewHolder tag decides
		// whether a view is reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.cell_bankuan, null);

			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.img = (ImageView) convertView
					.findViewById(R.id.cell_bankuai_icon);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.cell_favbankuai_name);
			viewHolder.daynum = (TextView) convertView
					.findViewById(R.id.cell_bankuai_new);
			viewHolder.zhutinum = (TextView) convertView
					.findViewById(R.id.cell_bankuai_zhutie_num);
			viewHolder.tiezinum = (TextView) convertView
					.findViewById(R.id.cell_bankuai_tieshu_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			String[] finfo = {
					jsonArray.getJSONObject(position).getString("fid"),
					jsonArray.getJSONObject(position).getString("name"),
					jsonArray.getJSONObject(position).getString("icon"),
					jsonArray.getJSONObject(position).getString("threads") };
			// Keyed tags let the entry's values be read back from the row view by resource id.
			convertView.setTag(R.id.cell_favbankuai_name, finfo);
			// Set before the counts, so a row with a bad count still opens its own section.
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(
					context, finfo));
			convertView.setTag(R.id.cell_bankuai_tieshu_lable, jsonArray
					.getJSONObject(position).getString("linksub"));
			ImageLoader.getInstance().displayImage(
					jsonArray.getJSONObject(position).getString("icon").trim(),
					viewHolder.img, options);
			viewHolder.title.setText(jsonArray.getJSONObject(position)
					.getString("name"));
			// Counts above 10000 are divided by 10000, shown with one decimal and suffixed 万:
			// 12345 becomes 1.2万, while exactly 10000 stays 10000 through the whole-number format.
			DecimalFormat fnum = new DecimalFormat("##0.0");
			DecimalFormat fnum2 = new DecimalFormat("##0");
			double dnum = jsonArray.getJSONObject(position).getDouble("todayposts");
			double znum = jsonArray.getJSONObject(position).getDouble("threads");
			double tnum = jsonArray.getJSONObject(position).getDouble("posts");
			// Only the daily count is wrapped in parentheses, for example (35).
			viewHolder.daynum.setText("("+(dnum>10000?fnum.format(dnum/10000d)+"万":fnum2.format(dnum))+")");
			viewHolder.zhutinum.setText((znum>10000?fnum.format(znum/10000d)+"万":fnum2.format(znum)));
			viewHolder.tiezinum.setText((tnum>10000?fnum.format(tnum/10000d)+"万":fnum2.format(tnum)));
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return convertView;
	}

	static class MyOnClickListener implements View.OnClickListener {
		private BaseActivity activity;
		private String[] info;

		public MyOnClickListener(Context act, String[] item) {
			// Throws ClassCastException when getView builds the listener if the adapter was
			// constructed with an Activity that is not a BaseActivity.
			activity = (BaseActivity) act;
			info = item;
		}

		@Override
		public void onClick(View v) {

			Intent bankuaiIntent = new Intent(activity, BankuaiActivity.class);
			// Extras follow the order finfo was built in: fid, name, icon URL and the threads
			// value as a string.
			bankuaiIntent.putExtra("fid", info[0]);
			bankuaiIntent.putExtra("fname", info[1]);
			bankuaiIntent.putExtra("ficonurl", info[2]);
			bankuaiIntent.putExtra("ftieshu", info[3]);
			activity.startActivity(bankuaiIntent);

		}
	}

	class ViewHolder {
		public View rootView;
		public ImageView img;
		public TextView title;
		public TextView daynum;
		public TextView zhutinum;
		public TextView tiezinum;

	}
}
