/*
 * Renders the messages of one chat, one row per JSON object. Each row holds both a left and a
 * right bubble. getView hides both and then shows the right one when fromUid equals
 * SystemSetting.userid, or the left one otherwise. The visible side gets the sender's avatar, the
 * first msg text and the dateline. setJsonArray replaces the data, and the caller must notify the
 * list.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsaren.android.widget.CircleBitmapDisplayer;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.SystemSetting;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class PMListAdapter extends BaseAdapter {
	private Activity context;
	private LayoutInflater inflater;
	/**
	 * Empty until setJsonArray, so a fresh adapter shows no rows.
	 */
	private JSONArray jsonArray = new JSONArray();

	public PMListAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's array by reference; null makes the next getCount throw.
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
		// The id equals the position and is not tied to a message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only views carrying a ViewHolder tag are reused; others are re-inflated.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// One layout holds both bubble sides, so a recycled row can switch sides just by
			// changing visibility.
			convertView = inflater.inflate(R.layout.cell_chat, null);
			holder = new ViewHolder();
			holder.chat_left = convertView.findViewById(R.id.cell_chat_left);
			holder.chat_right = convertView.findViewById(R.id.cell_chat_right);

			holder.chat_left_icon = (ImageView) convertView
					.findViewById(R.id.cell_chat_left_icon);
			holder.chat_right_icon = (ImageView) convertView
					.findViewById(R.id.cell_chat_right_icon);

			holder.chat_left_msg = (TextView) convertView
					.findViewById(R.id.cell_chat_left_msg);
			holder.chat_right_msg = (TextView) convertView
					.findViewById(R.id.cell_chat_right_msg);
			
			holder.chat_left_time = (TextView) convertView
					.findViewById(R.id.cell_chat_left_time);
			holder.chat_right_time = (TextView) convertView
					.findViewById(R.id.cell_chat_right_time);
			convertView.setTag(holder);
		}
		try {
			// The formatter turns today's date into a yyyy-MM-dd string for the avatar URL, so the
			// cached avatar is fetched again at most once a day.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date curDate = new Date();

			// Both sides are hidden first because a recycled row may still show the side used by
			// its previous message.
			holder.chat_right.setVisibility(View.GONE);
			holder.chat_left.setVisibility(View.GONE);
			
			// own messages on the right, others on the left
			if(SystemSetting.userid.equals(jsonArray.getJSONObject(
					position).getString("fromUid"))){
				holder.chat_right.setVisibility(View.VISIBLE);
				// fromAvatar is used on both sides, so each bubble shows the avatar of whoever
				// sent that message.
				ImageLoader.getInstance().displayImage(jsonArray
						.getJSONObject(position).getString("fromAvatar").trim()
						+ "?t=" + formatter.format(curDate), holder.chat_right_icon,
						options);
				
				// Only the first element of msg is shown; if it is missing, the JSONException
				// leaves the visible side's time from the previous row.
				holder.chat_right_msg.setText(jsonArray
						.getJSONObject(position).getJSONArray("msg").getString(0));
				holder.chat_right_time.setText(jsonArray.getJSONObject(
						position).getString("dateline"));
			}else{
				holder.chat_left.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(jsonArray
						.getJSONObject(position).getString("fromAvatar").trim()
						+ "?t=" + formatter.format(curDate), holder.chat_left_icon,
						options);
				
				holder.chat_left_msg.setText(jsonArray
						.getJSONObject(position).getJSONArray("msg").getString(0));
				holder.chat_left_time.setText(jsonArray.getJSONObject(
						position).getString("dateline"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Shows default_error while loading and on failure, caches avatars in memory and on disk,
	 * crops them to circles, and decodes them at 2 bytes per pixel.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new CircleBitmapDisplayer())
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Left and right fields mirror each other; each pair belongs to one bubble side in cell_chat.
	 */
	class ViewHolder {
		public View chat_left;
		public View chat_right;
		public TextView chat_left_time;
		public TextView chat_right_time;
		public TextView chat_left_msg;
		public TextView chat_right_msg;
		public ImageView chat_left_icon;
		public ImageView chat_right_icon;
	}

}
