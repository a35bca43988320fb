/*
 * Adapter showing a JSON array of type objects as one text row each, reading each element's
 * typename. setJsonArray swaps in the data, and the caller must call notifyDataSetChanged; row ids
 * equal positions.
 */
package com.jalsaren.android.widget.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One row per element of the type array ([{typeid, typename}]), showing typename. The row
 * index is the array index.
 */
public class TypeSelectListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts empty, so getCount is 0 before setJsonArray; a null array passed later would make
	 * getCount throw.
	 */
	private JSONArray jsonArray = new JSONArray();

	public TypeSelectListAdapter(Context context) {
		this.context = context;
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
		return jsonArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; only newly made rows get the 15 dp padding and the
		// 16 sp text.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(context);
			int pad = (int) (15 * context.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			row.setTextSize(16);
		}
		try {
			// An element without typename only logs the exception, so a recycled row keeps its
			// previous text.
			row.setText(jsonArray.getJSONObject(position).getString("typename"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return row;
	}
}
