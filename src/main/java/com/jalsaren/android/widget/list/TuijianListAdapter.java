/*
 * Adapter that turns a JSONArray of thread entries into list rows, each showing an author avatar,
 * a group icon, text fields, up to three attachment images and up to three top replies. The array
 * is replaced through setJsonArray, and getCount and getView read it on demand with no copy made.
 * getView inflates a row once, caches its child views in a ViewHolder kept as the view's tag, and
 * on reuse resets visibility before filling the row from the JSON object at that position. Images
 * load asynchronously through the ImageLoader singleton using one of two option sets. Tapping the
 * row or its more button starts WebViewActivity for that row's thread.
 */
package com.jalsaren.android.widget.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaren.android.widget.CircleBitmapDisplayer;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.ScreenSizeTool;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.banma.util.UIUtils;
import com.jalsaren.webview.WebViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class TuijianListAdapter extends BaseAdapter {

	private JSONArray jsonArray = new JSONArray();

	private LayoutInflater inflater;

	/**
	 * Holds the "fid" value of the row most recently bound in getView; every row overwrites it, so
	 * it is copied into a per-row array before any listener uses it.
	 */
	public String threadid = "";
	// 显示图片的配置
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			// 设置图片在下载期间显示的图片
			.showImageOnFail(R.drawable.default_error)
			// 设置图片加载/解码过程中错误时候显示的图片
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)
			// 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565)
			// 设置图片的解码类型
			.build();

	/**
	 * Same caching and placeholders as options, plus the circle displayer; used for the row author
	 * avatar and each reply avatar.
	 */
	DisplayImageOptions circleOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_error)
			// 设置图片在下载期间显示的图片
			.showImageOnFail(R.drawable.default_error)
			// 设置图片加载/解码过程中错误时候显示的图片
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)
			// 设置下载的图片是否缓存在SD卡中
			.displayer(new CircleBitmapDisplayer())
			// 显示为圆形图片
			.bitmapConfig(Bitmap.Config.RGB_565)
			// 设置图片的解码类型
			.build();

	/**
	 * Replaces the data source as given, without copying; the list only redraws after the caller
	 * calls notifyDataSetChanged.
	 */
	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	private Context context;
	private LinearLayout.LayoutParams attachmentParams;

	public TuijianListAdapter(Context context) {
		super();

		inflater = LayoutInflater.from(context);

		this.context = context;
		
		
		// Splits the screen width minus 44 dp into three equal squares; for example, a 1080 px
		// screen and a converted 132 px give (1080 - 132) / 3 = 316 px per image.
		int itemWidth = (SystemSetting.screen_width - ScreenSizeTool
				.convertDpToPixels(44, context)) / 3;
		// One params instance is shared by all three attachment views of every row, so changing it
		// later resizes all of them at once.
		attachmentParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
		int x = (int) UIUtils.dip2px(this.context, 5);
		
		attachmentParams.setMargins(x,
				x, x,
				x);
		attachmentParams.weight = 1f;

	}

	@Override
	public int getCount() {
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the position is outside the array, because the JSONException is caught
		// and logged here.
		Object item = null;
		try {
			item = jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// A view without a tag has no holder to reuse, so it is treated the same as a missing view
		// and inflated fresh.
		if (convertView == null || convertView.getTag() == null) {

			convertView = inflater.inflate(R.layout.cell_tuijian, null);

			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cell_tuijian_rootview);
			viewHolder.authorpic = (ImageView) convertView
					.findViewById(R.id.cell_tuijian_authorpic);
			viewHolder.groupIcon = (ImageView) convertView
					.findViewById(R.id.cell_tuijian_gender);
			viewHolder.subject = (TextView) convertView
					.findViewById(R.id.cell_tuijian_subject);
			viewHolder.author = (TextView) convertView
					.findViewById(R.id.cell_tuijian_anthor);
			viewHolder.views = (TextView) convertView
					.findViewById(R.id.cell_tuijian_views);
			viewHolder.replies = (TextView) convertView
					.findViewById(R.id.cell_tuijian_replies);
			viewHolder.dateline = (TextView) convertView
					.findViewById(R.id.cell_tuijian_dateline);
			viewHolder.tidcontent = (TextView) convertView
					.findViewById(R.id.cell_tuijian_tidcontent);
			viewHolder.attachment1 = (ImageView) convertView
					.findViewById(R.id.cell_tuijian_img1);
			viewHolder.attachment1.setLayoutParams(attachmentParams);
			viewHolder.attachment2 = (ImageView) convertView
					.findViewById(R.id.cell_tuijian_img2);
			viewHolder.attachment2.setLayoutParams(attachmentParams);
			viewHolder.attachment3 = (ImageView) convertView
					.findViewById(R.id.cell_tuijian_img3);
			viewHolder.attachment3.setLayoutParams(attachmentParams);
			viewHolder.viewmore = (TextView) convertView
					.findViewById(R.id.cell_tuijian_viewmore);
			viewHolder.imgcontent = convertView
					.findViewById(R.id.cell_tuijian_imgcontent);

			viewHolder.reply1 = convertView
					.findViewById(R.id.cell_tuijian_reply1);
			viewHolder.reply2 = convertView
					.findViewById(R.id.cell_tuijian_reply2);
			viewHolder.reply3 = convertView
					.findViewById(R.id.cell_tuijian_reply3);
			viewHolder.moreBtn = convertView
					.findViewById(R.id.cell_tuijian_viewmorebtn);

			// Storing the holder as the tag is what lets the else branch skip every findViewById
			// on reuse.
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();

			// A recycled row may still show the previous row's images; they stay hidden until this
			// row's attachments are set below.
			viewHolder.attachment1.setVisibility(View.INVISIBLE);
			viewHolder.attachment2.setVisibility(View.INVISIBLE);
			viewHolder.attachment3.setVisibility(View.INVISIBLE);
		}

		try {
			// If "fid" is missing, the exception is swallowed and threadid keeps the value from
			// the previously bound row.
			threadid = jsonArray.getJSONObject(position).getString("fid");
		} catch (JSONException e1) {
		}

		try {
			// The pair [fid value, tid value] is captured per row so each listener keeps this
			// row's ids even after threadid is overwritten by later rows.
			final String[] info = { threadid,
					jsonArray.getJSONObject(position).getString("tid") };

			// Each URL is trimmed before loading; any key missing from here on throws into the
			// catch at the end, leaving the rest of the row, including the click listeners,
			// unbound this time.
			ImageLoader.getInstance().displayImage(jsonArray.getJSONObject(position).getString("authorpic").trim(),
					viewHolder.authorpic, circleOptions);

			ImageLoader.getInstance().displayImage(jsonArray.getJSONObject(position).getString("groupIcon").trim(),
					viewHolder.groupIcon, options);

			viewHolder.subject.setText(jsonArray.getJSONObject(position).getString("subject"));
			viewHolder.author.setText(jsonArray.getJSONObject(position).getString("author"));
			viewHolder.views.setText(jsonArray.getJSONObject(position).getString("views"));
			viewHolder.replies.setText(jsonArray.getJSONObject(position).getString("replies"));
			viewHolder.dateline.setText(jsonArray.getJSONObject(position).getString("dateline"));

			viewHolder.tidcontent.setText(jsonArray.getJSONObject(position).getString("tidcontent"));
			JSONArray attachment = jsonArray.getJSONObject(position)
					.getJSONArray("attachment");

			// Shows the replies count again with a counter suffix appended, e.g. "12" becomes
			// "12条".
			viewHolder.viewmore.setText(jsonArray.getJSONObject(position)
					.getString("replies") + "条");

			viewHolder.attachment1.setVisibility(View.INVISIBLE);
			viewHolder.attachment2.setVisibility(View.INVISIBLE);
			viewHolder.attachment3.setVisibility(View.INVISIBLE);

			if (attachment.length() > 0) {
				viewHolder.imgcontent.setVisibility(View.VISIBLE);
				// Only indexes 0 to 2 match a case, so attachments beyond the third are skipped;
				// with two attachments, images 1 and 2 show and image 3 stays invisible but still
				// takes its space.
				for (int i = 0; i < attachment.length(); i++) {
					switch (i) {
					case 0:

						ImageLoader.getInstance().displayImage(attachment.getString(i).trim(), viewHolder.attachment1, options);
						viewHolder.attachment1.setVisibility(View.VISIBLE);
						break;
					case 1:
						ImageLoader.getInstance().displayImage(attachment.getString(i).trim(), viewHolder.attachment2, options);
						viewHolder.attachment2.setVisibility(View.VISIBLE);
						break;
					case 2:
						ImageLoader.getInstance().displayImage(attachment.getString(i).trim(), viewHolder.attachment3, options);
						viewHolder.attachment3.setVisibility(View.VISIBLE);
						break;
					}
				}
			} else {
				// The image strip takes no space when there are no attachments.
				viewHolder.imgcontent.setVisibility(View.GONE);
			}

			JSONArray reply_top = jsonArray.getJSONObject(position)
					.getJSONArray("repliestop");

			// All reply blocks are hidden first so a reused row never shows more replies than this
			// entry has; with one top reply only reply1 becomes visible.
			viewHolder.reply1.setVisibility(View.GONE);
			viewHolder.reply2.setVisibility(View.GONE);
			viewHolder.reply3.setVisibility(View.GONE);

			for (int i = 0; i < reply_top.length(); i++) {
				switch (i) {
				case 0:
					
					// Reply child views are looked up only the first time this holder shows a
					// first reply, then kept in the holder for later reuse.
					if (viewHolder.reply_authorpic1 == null) {
						viewHolder.reply_authorpic1 = (ImageView) convertView
								.findViewById(R.id.cell_tuijian_reply_authorpic1);
						viewHolder.reply_author1 = (TextView) convertView
								.findViewById(R.id.cell_tuijian_reply_author1);
						viewHolder.reply_message1 = (TextView) convertView
								.findViewById(R.id.cell_tuijian_reply_message1);
					}
					
					ImageLoader.getInstance().displayImage(reply_top.getJSONObject(i)
							.getString("authorpic").trim(),
							viewHolder.reply_authorpic1, circleOptions);

					
					viewHolder.reply_author1.setText(reply_top
							.getJSONObject(i).getString("author"));
					viewHolder.reply_message1.setText(reply_top
							.getJSONObject(i).getString("message"));
					viewHolder.reply1.setVisibility(View.VISIBLE);
					break;
				case 1:
					
					// Same lazy lookup as the first reply, for the second reply's views.
					if (viewHolder.reply_authorpic2 == null) {
						viewHolder.reply_authorpic2 = (ImageView) convertView
								.findViewById(R.id.cell_tuijian_reply_authorpic2);
						viewHolder.reply_author2 = (TextView) convertView
								.findViewById(R.id.cell_tuijian_reply_author2);
						viewHolder.reply_message2 = (TextView) convertView
								.findViewById(R.id.cell_tuijian_reply_message2);
					}
					
					ImageLoader.getInstance().displayImage(reply_top.getJSONObject(i)
							.getString("authorpic").trim(),
							viewHolder.reply_authorpic2, circleOptions);

					
					viewHolder.reply_author2.setText(reply_top
							.getJSONObject(i).getString("author"));
					viewHolder.reply_message2.setText(reply_top
							.getJSONObject(i).getString("message"));
					viewHolder.reply2.setVisibility(View.VISIBLE);
					break;
				case 2:
					
					// Same lazy lookup for the third reply; entries past index 2 in repliestop are
					// skipped by the switch.
					if (viewHolder.reply_authorpic3 == null) {
						viewHolder.reply_authorpic3 = (ImageView) convertView
								.findViewById(R.id.cell_tuijian_reply_authorpic3);
						viewHolder.reply_author3 = (TextView) convertView
								.findViewById(R.id.cell_tuijian_reply_author3);
						viewHolder.reply_message3 = (TextView) convertView
								.findViewById(R.id.cell_tuijian_reply_message3);
					}
					
					ImageLoader.getInstance().displayImage(reply_top.getJSONObject(i)
							.getString("authorpic").trim(),
							viewHolder.reply_authorpic3, circleOptions);
					
					viewHolder.reply_author3.setText(reply_top
							.getJSONObject(i).getString("author"));
					viewHolder.reply_message3.setText(reply_top
							.getJSONObject(i).getString("message"));
					viewHolder.reply3.setVisibility(View.VISIBLE);
					break;

				}
			}

			// A new listener is attached on every bind, replacing the one from the row this view
			// showed before.
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(context, info));
			viewHolder.moreBtn.setOnClickListener(new MyOnClickListener(context, info));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
	/**
	 * Static, so it holds only the context and the id pair, not the adapter.
	 */
	static class MyOnClickListener implements View.OnClickListener {
		
		private Context activity;
		private String[] info;

		public MyOnClickListener(Context act, String[] item) {
			this.activity = act;
			this.info = item;
		}

		@Override
		public void onClick(View v) {
			// Opens the thread page, passing the fid value as "threadid" and the tid value as
			// "contentid" together with a fixed "thread" content type.
			Intent webIntent = new Intent(activity, WebViewActivity.class);
			webIntent.putExtra("contenttype", "thread");
			webIntent.putExtra("threadid", info[0]);
			webIntent.putExtra("contentid", info[1]);
			activity.startActivity(webIntent);
		}

	}

	/**
	 * Cache of one row's child views, kept as the row view's tag; the reply author, avatar and
	 * message fields stay null until that reply slot is first filled.
	 */
	class ViewHolder {

		public ImageView authorpic;

		public ImageView groupIcon;

		public ImageView attachment1;

		public ImageView attachment2;

		public ImageView attachment3;

		public TextView subject;

		public TextView author;

		public TextView views;

		public TextView replies;

		public TextView dateline;

		public TextView tidcontent;

		public TextView viewmore;

		public View imgcontent;

		public View moreBtn;

		public View reply1;

		public View reply2;

		public View reply3;

		public ImageView reply_authorpic1;

		public TextView reply_author1;

		public TextView reply_message1;

		public ImageView reply_authorpic2;

		public TextView reply_author2;

		public TextView reply_message2;

		public ImageView reply_authorpic3;

		public TextView reply_author3;

		public TextView reply_message3;
		
		public View rootView;

	}

}
