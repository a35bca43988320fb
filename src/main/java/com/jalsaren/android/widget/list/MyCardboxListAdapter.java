/*
 * Binds a JSON array of card records to list rows that show a game name, a day, a commodity name
 * and a card string. Rows arrive through setJsonArray, and the list calls getCount and getView.
 * getView inflates cell_mybox or reuses a tagged cell, keeps its text views in a ViewHolder, and
 * fills each one from the row's JSON object by key.
 */
package com.jalsaren.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsaren.banma.R;

import org.json.JSONArray;
import org.json.JSONException;

public class MyCardboxListAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater inflater;

    private JSONArray jsonArray=new JSONArray();
    public MyCardboxListAdapter(Activity context){
    	this.context = context;
    	this.inflater = LayoutInflater.from(context);
    }
    /**
     * Swaps the rows without notifying observers, so the list redraws them only after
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

		// Ids follow position, so the same record gets a new id when the array is replaced and its
		// index shifts.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		// A view with no ViewHolder tag is built again, so cells that did not come from this
		// method are never reused.
		if(convertView == null || convertView.getTag() == null){
			convertView = inflater.inflate(R.layout.cell_mybox, null);
			
			
			viewHolder = new ViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.cellrootview);
			viewHolder.gameName = (TextView)convertView.findViewById(R.id.cell_mybox_gamename);
			
			viewHolder.date = (TextView)convertView.findViewById(R.id.cell_mybox_time);
			viewHolder.commodityName = (TextView)convertView.findViewById(R.id.cell_mybox_commodityname);
			viewHolder.card = (TextView)convertView.findViewById(R.id.cell_mybox_card);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// A missing key stops the block at that step, and the text views set after it keep their
		// earlier contents.
		try {
			String[] finfo = {};
			// Shows only the first 10 characters of dateline (the day); a shorter one is shown
			// whole.
			String dateline = jsonArray.getJSONObject(position).getString("dateline");
			viewHolder.date.setText(dateline.length() > 10 ? dateline.substring(0, 10) : dateline);
			
			// getString also turns non-string values such as numbers into their text.
			viewHolder.gameName.setText(jsonArray.getJSONObject(position).getString("gameName"));
			viewHolder.commodityName.setText(jsonArray.getJSONObject(position).getString("commodityName"));
			viewHolder.card.setText(jsonArray.getJSONObject(position).getString("card"));
			
			viewHolder.rootView.setOnClickListener(new MyOnClickListener(this.context, finfo));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		public View rootView;
		public TextView gameName;
		public TextView date;
		public TextView commodityName;
		public TextView card;
		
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
		
		}		
	}
}
