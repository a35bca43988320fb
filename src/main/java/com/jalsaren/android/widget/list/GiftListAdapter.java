/*
 * Shows gift listings as rows with a rounded icon, title, sale status, sale mode, price with coin
 * name, free and total counts, effect time and an exclusive-or-general label. A row click opens
 * GiftDetailActivity with the row's mallId. Rows come from a JSONArray that setJsonArray replaces.
 * Icons load through the shared ImageLoader, and the ImageView's tag remembers the loaded URL, so
 * a rebind with the same icon skips the load.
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
import com.jalsaren.banma.gift.GiftDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GiftListAdapter extends BaseAdapter {

	private JSONArray jsonArray = new JSONArray();
	private LayoutInflater inflater;
	private Activity context;
	int maxPosition = 0;

	private Map<String, View> cellCache = new HashMap<String, View>();

	// 图片加载设置
	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_error)
			.showImageOnFail(R.drawable.default_error).cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(20))
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public GiftListAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	public int getCount() {
		return jsonArray.length();
	}

	public Object getItem(int position) {
		Object item = null;
		try {
			item = jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Any non-null recycled view is reused as it is, and its tag is read as the ViewHolder.
		if (convertView == null) {
			// 获得容器
			convertView = inflater.inflate(R.layout.cell_gift, null);
			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.cell_gift_icon);
			viewHolder.title = (TextView) convertView.findViewById(R.id.cell_gift_title);
			viewHolder.status = (TextView) convertView.findViewById(R.id.cell_gift_status);
			viewHolder.price = (TextView) convertView.findViewById(R.id.cell_gift_price);
			viewHolder.mount = (TextView) convertView.findViewById(R.id.cell_gift_mount);
			viewHolder.freemount = (TextView) convertView.findViewById(R.id.cell_gift_freemount);
			viewHolder.date = (TextView) convertView.findViewById(R.id.cell_gift_date);
			viewHolder.salemode = (TextView) convertView.findViewById(R.id.cell_gift_lable1);
			viewHolder.coinName = (TextView) convertView.findViewById(R.id.cell_gift_lable2);
			viewHolder.dj = (TextView) convertView.findViewById(R.id.cell_gift_dj);
			// 设置标识
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Hidden first and shown only after every text field above it is bound, so a row whose
		// JSON lacks one of those keys leaves the label hidden.
		viewHolder.dj.setVisibility(View.INVISIBLE);
		try {
			String[] finfo = new String[] { jsonArray.getJSONObject(position).getString("mallId") };
			viewHolder.title.setText(jsonArray.getJSONObject(position).getString("title"));
			viewHolder.status.setText(jsonArray.getJSONObject(position).getString("salesStatus"));
			viewHolder.salemode.setText(jsonArray.getJSONObject(position).getString("salesMode"));
			viewHolder.price.setText(jsonArray.getJSONObject(position).getString("curCoin"));
			viewHolder.coinName.setText(jsonArray.getJSONObject(position).getString("coinName"));
			viewHolder.freemount.setText(jsonArray.getJSONObject(position).getString("freeNumber"));
			// Prefixed with a slash so it reads after the free count, e.g. freeNumber 5 and
			// totalNumber 20 show as 5 and /20.
			viewHolder.mount.setText("/" + jsonArray.getJSONObject(position).getString("totalNumber"));
			viewHolder.date.setText(jsonArray.getJSONObject(position).getString("effectTime"));

			viewHolder.dj.setVisibility(View.VISIBLE);
			// An exclusive value of "1" gives 独家 on banma_tab_chengse; any other value, including
			// "0", gives 普发 on font_light_back.
			if ("1".equals(jsonArray.getJSONObject(position).getString("exclusive"))) {
				viewHolder.dj.setBackgroundColor(context.getResources().getColor(R.color.banma_tab_chengse));
				viewHolder.dj.setText("独家");
			} else {
				viewHolder.dj.setBackgroundColor(context.getResources().getColor(R.color.font_light_back));
				viewHolder.dj.setText("普发");
			}

			viewHolder.rootView.setOnClickListener(new MyOnClickListener(context, finfo));
			// The URL is trimmed both before comparing and before loading; a null tag means the
			// view has never had an image, and a different tag means it was recycled from another
			// row.
			if (viewHolder.img.getTag() == null || !viewHolder.img.getTag().equals(jsonArray.getJSONObject(position).getString("icon").trim())) {
				ImageAware imageAware = new ImageViewAware(viewHolder.img, false);
				ImageLoader.getInstance().displayImage(jsonArray.getJSONObject(position).getString("icon").trim(), imageAware, options);
				// Set right after the load starts, so a quick rebind to the same icon does not
				// start a second load.
				viewHolder.img.setTag(jsonArray.getJSONObject(position).getString("icon").trim());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Static, so it keeps only the context and mallId it was built with and holds no adapter
	 * reference.
	 */
	static class MyOnClickListener implements View.OnClickListener {
		Context act;
		private String[] info;

		public MyOnClickListener(Context act, String[] item) {
			this.act = act;
			this.info = item;
		}

		public void onClick(View v) {
			// The detail screen receives the id under the key mallID.
			Intent giftDetail = new Intent(act, GiftDetailActivity.class);
			giftDetail.putExtra("mallID", info[0]);
			act.startActivity(giftDetail);
		}
	}

	class ViewHolder {
		public View rootView;
		public ImageView img;
		public TextView title;
		public TextView status;
		public TextView freemount;
		public TextView mount;
		public TextView price;
		public TextView date;
		public TextView salemode;
		public TextView coinName;
		public TextView dj;
	}
}
