/*
 * Shows a list of forum sections fetched from the "getForum" endpoint with fid "0". Every onResume
 * clears the list and fetches it again, showing the dialog until the request finishes.
 * QuotaListAdapter reads the outer jsonArray field directly, so replacing that field and calling
 * notifyDataSetChanged is how fresh data reaches the rows. Each row binds the icon, name, today's
 * post count and thread and post totals, and carries the forum's "fid" and "linksub" as keyed tags
 * for code that reads the row view.
 */
package com.jalsaren.banma.index;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.MyListFragment;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankuaiListFragment extends MyListFragment {

	ListView listView;
	QuotaListAdapter adapter;
	boolean hasMore = true;
	JSONArray jsonArray = new JSONArray();
	LinearLayout lastOpLL = null;
	boolean isOnBottom = false;
	int pagenum = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_list, container,
				false);
		listView = (ListView) view.findViewById(R.id.commonlist);
		adapter = new QuotaListAdapter(getActivity());
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing before the request leaves the list empty while loading, and also after a
		// failure or a non-zero resultCode, since those only log.
		jsonArray = new JSONArray();
		adapter.notifyDataSetChanged();
		requestData();

	}

	protected void requestData() {
		dialog.show();
		String url = SystemSetting.BANMA_URL + "getForum";
		JSONObject params = new JSONObject();
		try {
			params.put("fid", "0");
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dialog.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("hck", "onSuccess ");
					try {

						Log.i("banma", response.toString());
						int rcode = response.getInt("resultCode");
						// Only resultCode 0 replaces the list; any other code leaves it empty from
						// onResume.
						if (rcode == 0) {

							jsonArray = response.getJSONArray("forums");
							adapter.notifyDataSetChanged();
						}

					} catch (JSONException e2) {
						Log.e("hck", e2.toString());
					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				}

			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	class QuotaListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public QuotaListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				// An out-of-range position is caught, so null is returned instead of an exception.
				obj = jsonArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public ImageView img;
			public TextView title;
			public TextView daynum;
			public TextView zhutinum;
			public TextView tiezinum;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			// Keyed setTag calls below do not set the plain tag, so a view whose plain tag is null
			// is re-inflated and given a new holder.
			if (view == null || view.getTag() == null) {
				view = inflater.inflate(R.layout.cell_bankuan, null);
				holder = new ViewHolder();

				holder.img = (ImageView) view
						.findViewById(R.id.cell_bankuai_icon);
				holder.title = (TextView) view
						.findViewById(R.id.cell_favbankuai_name);
				holder.daynum = (TextView) view
						.findViewById(R.id.cell_bankuai_new);
				holder.zhutinum = (TextView) view
						.findViewById(R.id.cell_bankuai_zhutie_num);
				holder.tiezinum = (TextView) view
						.findViewById(R.id.cell_bankuai_tieshu_num);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {
				// Stores the row's "fid" and "linksub" on the view under these ids, so a handler
				// of the row can read them without the adapter.
				view.setTag(R.id.cell_favbankuai_name, jsonArray
						.getJSONObject(position).getString("fid"));
				view.setTag(R.id.cell_bankuai_tieshu_lable, jsonArray
						.getJSONObject(position).getString("linksub"));
				// The placeholder shows until the icon loads; a missing key anywhere in this block
				// throws, leaving the remaining fields with whatever a recycled view showed
				// before.
				Picasso.with(context)
						.load(jsonArray.getJSONObject(position).getString(
								"icon")).placeholder(R.drawable.default_error)
						.into(holder.img);
				holder.title.setText(jsonArray.getJSONObject(position)
						.getString("name"));
				// Wraps today's count in parentheses, e.g. "12" becomes "(12)".
				holder.daynum.setText("("
						+ jsonArray.getJSONObject(position).getString(
								"todayposts") + ")");
				holder.zhutinum.setText(jsonArray.getJSONObject(position)
						.getString("threads"));
				holder.tiezinum.setText(jsonArray.getJSONObject(position)
						.getString("posts"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

	}

}
