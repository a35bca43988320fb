/*
 * Shows the user's favourite boards as rows, each with a title, a remove button and a home-page
 * toggle, backed by a JSONArray that setJsonArray replaces. Each getView call binds new click
 * listeners that carry the row's favid, id and title. Removal posts to the server and, when the
 * result is "0", drops the row by favid; the toggle stores or clears one board as the home page.
 * The home page lives both in SystemSetting.indexpage and in SharedPreferences, and getView
 * compares each row's id with its fid to choose the toggle's text, colour and tag.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.banma.db.DBhelper;
import com.jalsaren.banma.topic.BankuaiActivity;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavBankuaiListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount returns 0 before setJsonArray is called; the removal callback
	 * edits whichever array is current when the server answers.
	 */
	private JSONArray jsonArray = new JSONArray();
	private LayoutInflater inflater;
	private Activity context;

	public FavBankuaiListAdapter(Activity context) {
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
		// A recycled view is reused only if it carries a ViewHolder tag; otherwise the cell layout
		// is inflated and its four views are looked up once and stored in the tag.
		if (convertView == null || convertView.getTag() == null) {
			// 获得容器
			convertView = inflater.inflate(R.layout.cell_favbankuai, null);
			viewHolder = new ViewHolder();
			viewHolder.rootView= convertView.findViewById(R.id.cellrootview);
			viewHolder.name = (TextView) convertView.findViewById(R.id.cell_favbankuai_name);
			viewHolder.qx = (TextView) convertView.findViewById(R.id.cell_favbankuai_qx);
			viewHolder.swsy = (TextView) convertView.findViewById(R.id.cell_favbankuai_swzy);
			// 设置标识
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			// Carries favid and the position as text; MyOnClickListener parses the position back
			// to an int before calling delFavBankuai.
			String[] finfo = new String[] { jsonArray.getJSONObject(position).getString("favid"), position + "" };
			viewHolder.name.setText(jsonArray.getJSONObject(position).getString("title"));
			viewHolder.qx.setOnClickListener(new MyOnClickListener(context, finfo));
			viewHolder.swsy.setOnClickListener(new SetIndexPageClickListener(context,jsonArray.getJSONObject(position).getString("id")));
			// Extras for BankuaiActivity in the order fid, fname, ficonurl, ftieshu; the icon URL
			// is left empty and the last value is fixed at "0".
			String[] finfo2 = new String[] { jsonArray.getJSONObject(position).getString("id"), jsonArray.getJSONObject(position).getString("title"),"","0" };
			viewHolder.rootView.setOnClickListener(new ViewbankuaiClickListener(context, finfo2));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (SystemSetting.indexpage != null) {
			try {
				// The row is the home page when its id equals the fid of the stored home-page
				// object, e.g. row id "12" with indexpage {"fid":"12",...} gets the 取消设置 label in
				// banma_tab_chengse.
				if (jsonArray.getJSONObject(position).getString("id").equals(SystemSetting.indexpage.getString("fid"))) {
					viewHolder.swsy.setText("取消设置");
					viewHolder.swsy.setTextColor(context.getResources().getColor(R.color.banma_tab_chengse));
					// The click listeners test these tags, not the text: "index" makes the toggle
					// clear the home page and makes removal also clear it.
					viewHolder.swsy.setTag("index");
					viewHolder.qx.setTag("index");
				} else {
					viewHolder.swsy.setText("设为首页");
					viewHolder.swsy.setTextColor(context.getResources().getColor(R.color.font_deep_back));
					viewHolder.swsy.setTag("normal");
					viewHolder.qx.setTag("normal");
				}
			}catch(Exception e){
				
			}
		} else {
			// With no home page set, every row shows the 设为首页 label in font_deep_back.
			viewHolder.swsy.setText("设为首页");
			viewHolder.swsy.setTextColor(context.getResources().getColor(R.color.font_deep_back));
			viewHolder.swsy.setTag("normal");
		}

		return convertView;
	}
	class ViewbankuaiClickListener implements View.OnClickListener{
		     Context act;
		     private String[] info;
		public ViewbankuaiClickListener(Context act,String[] item){
			this.act=act;
			this.info=item;
		}

		public void onClick(View v) {
			Intent bankuaiIntent = new Intent(act, BankuaiActivity.class);
			bankuaiIntent.putExtra("fid", info[0]);
			bankuaiIntent.putExtra("fname", info[1]);
			bankuaiIntent.putExtra("ficonurl", info[2]);
			bankuaiIntent.putExtra("ftieshu", info[3]);
			act.startActivity(bankuaiIntent);		
		}
		
	}
	class SetIndexPageClickListener implements View.OnClickListener {
		Context act;
		private String info;

		public SetIndexPageClickListener(Context act, String fid) {
			this.act = act;
			this.info = fid;
		}

		public void onClick(View v) {
			// Tag "index" means this row is the current home page, so a click clears it; any other
			// tag, or none, makes this row's id the home page through setIndex.
			if("index".equals(v.getTag())){
				delIndex();
			}else{
				setIndex(info); 
			}
			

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
			if("index".equals(v.getTag())){
			    // Passing true makes a successful removal of the home-page board also clear the
			    // home-page setting.
			    delFavBankuai(info[0],Integer.parseInt(info[1]),true);
			}else{
			    delFavBankuai(info[0],Integer.parseInt(info[1]),false);
			}
		}
	}

	class ViewHolder {
		public View rootView;
		public TextView name;
		public TextView qx;
		public TextView swsy;
	}
	/**
	 * Posts the removal request; the list changes only after the server answers with resultCode
	 * "0", so a failed or refused request leaves the row in place and is only logged.
	 */
	public void delFavBankuai(final String favid, final int index,final boolean delIndexPage) {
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
							notifyDataSetChanged();
							// delIndex runs only after the server has confirmed the removal, so a
							// refused removal keeps the home page as it was.
							if(delIndexPage){
								delIndex();
							}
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

	/**
	 * Looks up the board by fid in the "forums" array of the cached "bankuai_index" JSON and saves
	 * the matching entry as the home page; an empty cache, a parse error or no match leaves the
	 * setting unchanged.
	 */
	public void setIndex(String fid) {
		DBhelper dbhelper = new DBhelper(context);
		String jsonObjStr = dbhelper.queryCache("bankuai_index");
		if (!"".equals(jsonObjStr)) {
			try {
				JSONArray cacheArray = new JSONObject(jsonObjStr).getJSONArray("forums");
				for (int i = 0; i < cacheArray.length(); i++) {
					JSONObject tempjson = cacheArray.getJSONObject(i);
					if (fid.equals(tempjson.getString("fid"))) {
						SharedPreferences mySharedPreferences = context.getSharedPreferences(SystemSetting.SP_USERINFO, Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = mySharedPreferences.edit();
						// Stored per user under "indexpage" plus the user id as the entry's JSON
						// text; the static field is set afterwards so that getView sees the new
						// page on the refresh below.
						editor.putString("indexpage" + SystemSetting.userid, tempjson.toString());
						editor.commit();
						SystemSetting.indexpage = tempjson;
						notifyDataSetChanged();
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Clears the home page by writing an empty string under the per-user key instead of removing
	 * it, then nulls the shared field so that every row shows 设为首页 on refresh.
	 */
	public void delIndex() {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(SystemSetting.SP_USERINFO, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("indexpage" + SystemSetting.userid, "");
		editor.commit();
		SystemSetting.indexpage = null;
		notifyDataSetChanged();
	}
}
