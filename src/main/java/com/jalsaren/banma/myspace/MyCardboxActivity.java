/*
 * Shows the user's card box: a header with avatar, name, group and points, and a list of boxes.
 * All of it is filled by one POST to the box endpoint made from onCreate. On a zero resultCode the
 * reply's boxList becomes the list data and its other fields fill the header. A loading dialog
 * covers the request and is dismissed in onFinish.
 */
package com.jalsaren.banma.myspace;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.android.widget.CircleBitmapDisplayer;
import com.jalsaren.android.widget.SwipeBackBaseActivityWithTitleBar;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.android.widget.list.MyCardboxListAdapter;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCardboxActivity extends SwipeBackBaseActivityWithTitleBar{
	ListView mListView;
	MyCardboxListAdapter listAdapter;
	ImageView usericon;
	TextView username;
	TextView usergroup;
	TextView userpoint;
	
	String url_nb = "";
	
	int page = 1;
	JSONArray jsonArray = new JSONArray();
	/**
	 * Avatar display options: show default_error when loading fails, cache in memory and on disk,
	 * draw the image as a circle, and decode as RGB_565, which keeps no alpha and uses two bytes
	 * per pixel.
	 */
	DisplayImageOptions circleOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_error).cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565).build();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycardbox);
		
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		String titleStr = "卡号箱";
		// Tapping the back icon ends the activity through the swipe-back finish.
		title.showCommonTitleBar(titleStr, R.drawable.back, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		}, 0, null);
		
		usericon = (ImageView) findViewById(R.id.cardlist_usericon);
		username = (TextView) findViewById(R.id.cardlist_username);
		usergroup = (TextView) findViewById(R.id.cardlist_usergroup);
		userpoint = (TextView) findViewById(R.id.cardlist_userpoint);
		
		mListView = (ListView) findViewById(R.id.cardlist);
		listAdapter = new MyCardboxListAdapter(this);
		mListView.setAdapter(listAdapter);
		
		// The header views and the adapter must be set up before this call, because the response
		// handler writes to them.
		requestlistData();

	}
	
	protected void requestlistData() {
		String url = SystemSetting.BANMA_URL + "home/myBox";
		JSONObject params = new JSONObject();
		try {
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma",params.toString());
		// onFinish runs after both success and failure, so this dialog is dismissed either way.
		showLoadingDialog("");
        try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
				    Log.e("hck"," onFailure"+ throwable.toString());
				}
			
				@Override
				public void onFinish() {
					DismissLoadingDialog();
				}
			
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i("hck", "onSuccess ");
				
					try {
						try {
							Log.i("banma", response.toString());
							int resultCode = response.getInt("resultCode");
							if(resultCode == 0){
								// Each reply replaces the whole list; nothing is appended.
								jsonArray = response.getJSONArray("boxList");
								
								// Each text field is trimmed. A missing key throws JSONException,
								// which is logged. In that case setlistContent is not reached, so
								// the list on screen is not redrawn.
								ImageLoader.getInstance().displayImage(response.getString("avatar").trim(), usericon, circleOptions);
								username.setText(response.getString("userName").trim()+"的保管箱");
								usergroup.setText(response.getString("userGroup").trim());
								
								// Example: banmaB "12" and banmaX "3" show as 斑马币：12   斑马X：3.
								userpoint.setText("斑马币："+response.getString("banmaB").trim()+"   斑马X："+response.getString("banmaX").trim());
								
								setlistContent();
							}
						}catch(JSONException e){
					    	Log.e("hck",e.toString());
					    }
					} catch (Exception e) {
						Log.e("hck",e.toString());
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the held array to the adapter and redraws the list.
	 */
	public void setlistContent(){
		listAdapter.setJsonArray(jsonArray);
		listAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
	}
	


}
