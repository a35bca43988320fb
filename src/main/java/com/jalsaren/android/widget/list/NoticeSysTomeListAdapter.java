/*
 * Shows system notices using the same row layout as the reply list, one row per JSON object, with
 * the date and the msg text. Each row gets a click listener built from an empty info array. The
 * data is replaced by setJsonArray, and the caller must notify the list.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeSysTomeListAdapter extends BaseAdapter {
	private Activity context;
	private LayoutInflater inflater;
	/**
	 * Empty at start so getCount returns 0 until data is set.
	 */
	private JSONArray jsonArray = new JSONArray();

	public NoticeSysTomeListAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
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
		// Out-of-range positions are caught and give null.
		Object ret = null;
		try {
			ret = jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids shift when entries change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// Reuses the cell_replytome layout, so the view ids match those used for reply rows.
			convertView = inflater.inflate(R.layout.cell_replytome, null);
			holder = new ViewHolder();
			holder.rootView = convertView.findViewById(R.id.cellrootview);
			holder.title = (TextView) convertView
					.findViewById(R.id.cell_replytome_content);
			holder.date = (TextView) convertView
					.findViewById(R.id.cell_replytome_time);
			convertView.setTag(holder);
		}
		try {
			String[] finfo = new String[] {
					};

			holder.date.setText(jsonArray.getJSONObject(
					position).getString("dateline"));
			// Here msg is read with getString, which turns a non-string value into its text form;
			// if msg is missing, the JSONException keeps the recycled row's old text and listener.
			holder.title.setText(jsonArray.getJSONObject(
					position).getString("msg"));

			holder.rootView.setOnClickListener(new MyOnClickListener(
					context, finfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class MyOnClickListener implements View.OnClickListener {
		Context act;
		private String[] info = null;

		public MyOnClickListener(Context act, String[] item) {
			this.act = act;
			info = item;
		}

		@Override
		public void onClick(View v) {
		}
	}

	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(20))
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Caches the row's views and is kept as the view's tag.
	 */
	class ViewHolder {
		public View rootView;
		public TextView date;
		public TextView title;
	}

}
