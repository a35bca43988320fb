/*
 * Shows a list of private-message conversations, one row per JSON object in the array given to
 * setJsonArray. getView fills each recycled row with the date, the first message text and the
 * sender's avatar. It then chooses fixed label texts by comparing SystemSetting.userid with the
 * entry's toUid. A tap on a row opens PMActivity with the conversation's plid and the other
 * party's uid. Nothing here calls notifyDataSetChanged, so after replacing the array the caller
 * must notify the list for it to redraw.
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

import com.jalsaren.android.widget.CircleBitmapDisplayer;
import com.jalsaren.banma.R;
import com.jalsaren.banma.notice.PMActivity;
import com.jalsaren.banma.util.SystemSetting;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticePMTomeListAdapter extends BaseAdapter {
	private Activity context;
	private LayoutInflater inflater;
	/**
	 * Starts as an empty array so getCount returns 0 before setJsonArray is first called.
	 */
	private JSONArray jsonArray = new JSONArray();

	public NoticePMTomeListAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the reference without copying, so later changes to the caller's array show up on the
	 * next redraw; passing null makes the next getCount throw a NullPointerException.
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
		// An out-of-range position makes JSONArray.get throw JSONException, which is caught, so
		// getItem then returns null instead of failing.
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
		// The id is just the position, so ids are not stable when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a ViewHolder tag is treated like no view at all and a new row is
		// inflated.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.cell_pm, null);
			holder = new ViewHolder();
			holder.rootView = convertView.findViewById(R.id.cellrootview);
			holder.lable1 = (TextView) convertView
					.findViewById(R.id.cell_pm_lable1);
			holder.date = (TextView) convertView
					.findViewById(R.id.cell_pm_time);
			holder.lable2 = (TextView) convertView
					.findViewById(R.id.cell_pm_lable2);
			holder.lable3 = (TextView) convertView
					.findViewById(R.id.cell_pm_lable3);
			holder.msg = (TextView) convertView
					.findViewById(R.id.cell_pm_msg);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.cell_pm_icon);
			convertView.setTag(holder);
		}
		try {
			// Slot 0 holds plid and slot 1 is filled below with the other party's uid; the
			// listeners keep this same array, so values written later are the ones sent on click.
			String[] finfo = new String[] {
					jsonArray.getJSONObject(position).getString("plid"), "" };
			holder.date.setText(jsonArray
					.getJSONObject(position).getString("dateline"));
			// Only the first element of the msg array is shown; if msg is missing or not an array,
			// the JSONException skips the rest, and the recycled row keeps its old avatar and
			// labels.
			holder.msg.setText(jsonArray
					.getJSONObject(position).getJSONArray("msg").getString(0));
			holder.rootView.setOnClickListener(new MyOnClickListener(context,
					finfo));

			// Appending "?t=" plus today's date in yyyy-MM-dd form makes the avatar URL change
			// once a day, so the image loader's memory and disk caches miss at most once per day
			// for each avatar.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date curDate = new Date();
			ImageLoader.getInstance().displayImage(
					jsonArray
							.getJSONObject(position).getString("fromAvatar")
							.trim()
							+ "?t=" + formatter.format(curDate),
					holder.icon, options);

			// 自己是FROM，则显示TO
			// 否则显示FROM

			holder.lable1.setText("");
			// All three labels are cleared first because a recycled row still holds the previous
			// entry's text, and the recipient branch leaves lable1 empty.
			holder.lable2.setText("");
			holder.lable3.setText("");
			// When the current user is the recipient, the row shows fromName and stores fromUid;
			// otherwise it shows toName and stores toUid, so slot 1 is always the other side of
			// the conversation.
			if (SystemSetting.userid.equals(jsonArray
					.getJSONObject(position).getString("toUid"))) {
				holder.lable2.setText(jsonArray
						.getJSONObject(position).getString("fromName"));
				holder.lable3.setText("对我说");
				finfo[1] = jsonArray.getJSONObject(position)
						.getString("fromUid");
			} else {
				holder.lable1.setText("我对");
				holder.lable2.setText(jsonArray
						.getJSONObject(position).getString("toName"));
				holder.lable3.setText("说");
				finfo[1] = jsonArray.getJSONObject(position)
						.getString("toUid");
			}

			holder.rootView.setOnClickListener(new MyOnClickListener(context,
					finfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Static, so it holds only the context and the info array and no reference to the adapter; it
	 * reads the array when the row is clicked.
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
			// PMActivity gets the conversation id as "plid" and the other party's uid as "toUid".
			Intent intent = new Intent(act, PMActivity.class);
			intent.putExtra("plid", info[0]);
			intent.putExtra("toUid", info[1]);
			act.startActivity(intent);
		}
	}

	/**
	 * Shows the default_error drawable while loading and on failure, caches in memory and on disk,
	 * and draws the avatar as a circle; RGB_565 uses 2 bytes per pixel instead of 4 and drops
	 * alpha.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new CircleBitmapDisplayer())
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Holds the child views found once at inflation and is stored as the row's tag, so reused rows
	 * skip findViewById.
	 */
	class ViewHolder {
		public View rootView;
		public TextView date;
		public TextView msg;
		public TextView lable1;
		public TextView lable2;
		public TextView lable3;
		public ImageView icon;
	}

}
