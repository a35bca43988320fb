/*
 * Shows the user's favourite threads as rows with title and dateline; each row opens its thread in
 * WebViewActivity and has a remove button. The data sits in a static JSONArray, so every adapter
 * instance reads and edits the same rows. Removal posts the favid to the server and, on resultCode
 * "0", drops the matching row and refreshes this adapter only; other instances showing the same
 * array pick up the change on their next refresh.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.jalsaren.webview.WebViewActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavThreadListAdapter extends BaseAdapter {

	/**
	 * The array is static, so every instance shares it. A setJsonArray call changes what all
	 * instances show.
	 */
	private static JSONArray jsonArray = new JSONArray();
	private LayoutInflater inflater;
	private Activity context;

	public FavThreadListAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setJsonArray(JSONArray jsonArray) {
		FavThreadListAdapter.jsonArray = jsonArray;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A view is reused only when it carries a ViewHolder tag; otherwise the cell layout is
		// inflated and its four views are found once.
		if (convertView == null || convertView.getTag() == null) {
			// 获得容器
			convertView = inflater.inflate(R.layout.cell_favthread, null);
			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.name = (TextView) convertView.findViewById(R.id.cell_favthread_name);
			viewHolder.qx = (TextView) convertView.findViewById(R.id.cell_favthread_qx);
			viewHolder.time = (TextView) convertView.findViewById(R.id.cell_favthread_time);
			// 设置标识
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			// The position travels as text and is parsed back in MyOnClickListener; finfo2 holds
			// the thread id that a row click opens.
			String[] finfo = new String[] { jsonArray.getJSONObject(position).getString("favid"), position + "" };
			String[] finfo2 = new String[] { jsonArray.getJSONObject(position).getString("id") };
			viewHolder.name.setText(jsonArray.getJSONObject(position).getString("title"));
			viewHolder.qx.setOnClickListener(new MyOnClickListener(context, finfo));
			// The dateline is shown as the server sent it, with no formatting.
			viewHolder.time.setText(jsonArray.getJSONObject(position).getString("dateline"));
			viewHolder.rootView.setOnClickListener(new MyOnClickListener2(context, finfo2));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class MyOnClickListener2 implements View.OnClickListener {
		Context act;
		private String[] info;

		public MyOnClickListener2(Context act, String[] item) {
			this.act = act;
			this.info = item;
		}

		/**
		 * Opens the web view for a thread and passes the row's id as contentid.
		 */
		public void onClick(View v) {
			Intent webIntent = new Intent(act, WebViewActivity.class);
			webIntent.putExtra("contenttype", "thread");
			// threadid is "0": the thread is identified by contentid.
			webIntent.putExtra("threadid", "0");
			webIntent.putExtra("contentid", info[0]);
			act.startActivity(webIntent);
		}
	}

	// 删除操作
	class MyOnClickListener implements View.OnClickListener {
		Context act;
		private String[] info;

		public MyOnClickListener(Context act, String[] item) {
			this.act = act;
			this.info = item;
		}

		public void onClick(View v) {
			// The parsed position is passed on, but delFavThread finds the row to drop by favid.
			delFavThread(info[0], Integer.parseInt(info[1]));
		}
	}

	class ViewHolder {
		public View rootView;
		public TextView name;
		public TextView qx;
		public TextView time;
	}

	/**
	 * Sends favid with the user token, the id from AppUtils.getTokenID and "android"; a failure or
	 * a non-"0" result is only logged and leaves the row in place.
	 */
	public void delFavThread(final String favid, final int index) {
		String url = SystemSetting.BANMA_URL + "home/delFavorite";
		JSONObject params = new JSONObject();
		try {
			params.put("favid", favid);
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
					Log.i("banma", jsonObj.toString());
					try {
						if ("0".equals(jsonObj.getString("resultCode"))) {
							// Found by favid: an earlier removal may have moved the row from index.
							for (int i = 0; i < jsonArray.length(); i++) {
								if (favid.equals(jsonArray.getJSONObject(i).getString("favid"))) {
									jsonArray.remove(i);
									break;
								}
							}
							// Refreshes only this adapter, even though the static array it edited
							// may also back other instances.
							notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
