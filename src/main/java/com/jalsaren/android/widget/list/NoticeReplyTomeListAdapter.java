/*
 * Shows the list of replies addressed to the user, one row per JSON object, with the reply date
 * and message text. The msg value is read as an array's first element, or as a plain string if
 * that fails. Rows whose fid and tid are both present and not "0" open WebViewActivity for that
 * thread when tapped. setJsonArray replaces the data, and the caller must notify the list.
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
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.webview.WebViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeReplyTomeListAdapter extends BaseAdapter {
	private Activity context;
	private LayoutInflater inflater;
	/**
	 * Empty at start so the list shows no rows until setJsonArray is called.
	 */
	private JSONArray jsonArray = new JSONArray();

	public NoticeReplyTomeListAdapter(Activity context) {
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
		// Returns null instead of throwing when the position is outside the array.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only views tagged with a ViewHolder are reused; any other convertView is replaced by a
		// fresh inflation.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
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
			holder.date.setText(jsonArray.getJSONObject(
					position).getString("dateline"));
			String msg = "";
			// If the plain-string fallback also throws, control goes to the outer catch, and this
			// recycled row keeps its previous text and click listener.
			try {
				msg = jsonArray.getJSONObject(
						position).getJSONArray("msg").getString(0);
			} catch (JSONException e) {
				// "msg" may be a plain string instead of an array
				msg = jsonArray.getJSONObject(position).getString("msg");
			}
			holder.title.setText(msg);
			// Missing "fid" or "tid" is swallowed here so the date and text still show. In that
			// case no listener is attached, nor the one of the row this view showed before.
			holder.rootView.setOnClickListener(null);
			try {
				String fid = jsonArray.getJSONObject(
						position).getString("fid");
				String tid = jsonArray.getJSONObject(
						position).getString("tid");
				// "0" counts as no id: for example fid "12" with tid "0" leaves the row with no
				// listener.
				if (!"0".equals(fid) && !"0".equals(tid)) {
					// The order matters: fid is sent as "threadid" and tid as "contentid" by the
					// listener.
					String[] finfo = new String[] { fid, tid };
					holder.rootView.setOnClickListener(new MyOnClickListener(
							context, finfo));
				}
			} catch (Exception e) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Static, so it keeps only the context and the id pair and no reference to the adapter.
	 */
	static class MyOnClickListener implements View.OnClickListener {
		Context act;
		private String[] info = null;

		public MyOnClickListener(Context act, String[] item) {
			this.act = act;
			info = item;
		}

		@Override
		public void onClick(View v) {
			Intent webIntent = new Intent(act, WebViewActivity.class);
			// The extras tell WebViewActivity to open thread content; info[0] and info[1] must be
			// set, as the two-element array built in getView ensures.
			webIntent.putExtra("contenttype", "thread");
			webIntent.putExtra("threadid", info[0]);
			webIntent.putExtra("contentid", info[1]);
			act.startActivity(webIntent);
		}
	}

	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(20))
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Caches the row's child views; it is stored as the row's tag for reuse.
	 */
	class ViewHolder {
		public View rootView;
		public TextView date;
		public TextView title;
	}

}
