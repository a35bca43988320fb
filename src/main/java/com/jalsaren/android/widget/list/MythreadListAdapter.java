/*
 * Binds a JSON array of the user's threads to list rows that show the title, the forum name, the
 * date, and reply and view counts, and open the thread in a web view when tapped. Rows arrive
 * through setJsonArray. getView inflates cell_mythread or reuses a tagged cell, keeps its text
 * views in a ViewHolder, fills them from the row's JSON object, and attaches a MyOnClickListener
 * that carries the row's tid. The listener starts WebViewActivity with that id.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsaren.banma.R;
import com.jalsaren.webview.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class MythreadListAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;

    private JSONArray jsonArray=new JSONArray();
    public MythreadListAdapter(Activity context){
    	this.context = context;
    	this.inflater = LayoutInflater.from(context);
    }
    /**
     * Swaps the rows without notifying observers, so the list shows them only after
     * notifyDataSetChanged or a new layout. A null array makes getCount throw.
     */
    public void setJsonArray(JSONArray jsonArray){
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
			// An index outside the array raises JSONException, which is printed and returned as
			// null.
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
		
		ViewHolder viewHolder = null;
		// A view with no ViewHolder tag is built again, so only cells made here are reused.
		if(convertView == null || convertView.getTag() == null){
			convertView = inflater.inflate(R.layout.cell_mythread, null);
			
			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.title = (TextView)convertView.findViewById(R.id.cell_mythread_title);
			
			viewHolder.date = (TextView)convertView.findViewById(R.id.cell_mythread_time);
			viewHolder.bankuai = (TextView)convertView.findViewById(R.id.cell_mythread_bankuai);
			
			viewHolder.readtimes = (TextView)convertView.findViewById(R.id.cell_mythread_readtimes);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		try {
			// A missing tid or any later key stops the block at that step, and the views set after
			// it keep their earlier contents.
			String[] finfo = {jsonArray.getJSONObject(position).getString("tid")};
			viewHolder.date.setText(jsonArray.getJSONObject(position).getString("dateline"));
			
			viewHolder.title.setText(jsonArray.getJSONObject(position).getString("title"));
			// Wraps the forum name in corner brackets, so "Games" shows as "【Games】".
			viewHolder.bankuai.setText("【"+jsonArray.getJSONObject(position).getString("forumName")+"】");
			
			// Replies come before views with a bar between them: replies 3 and views 120 show as
			// "3 | 120".
			viewHolder.readtimes.setText(jsonArray.getJSONObject(position).getString("replies")+" | "+jsonArray.getJSONObject(position).getString("views"));
			
			// The listener is replaced on each bind, so a reused cell opens the thread of the row
			// it now shows.
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(this.context, finfo));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		public View rootView;
		public TextView title;
		public TextView date;
		public TextView bankuai;
		public TextView readtimes;
		
	}

	static class MyOnClickListener implements View.OnClickListener{

		Context act;
		private String[] info;
		public MyOnClickListener(Context act,String[] item){
			this.act = act;			
			this.info = item;
		}
		@Override
		public void onClick(View v) {
			Intent webIntent = new Intent(act, WebViewActivity.class);
			webIntent.putExtra("contenttype", "thread");
			// threadid is "0": the thread is identified by contentid, taken from tid.
			webIntent.putExtra("threadid", "0");
			// info holds exactly one element, the tid set in getView.
			webIntent.putExtra("contentid", info[0]);
			
			act.startActivity(webIntent);		
		
		}		
	}
}
