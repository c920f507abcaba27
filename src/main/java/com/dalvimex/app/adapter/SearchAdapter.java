/*
 * Lists search results as rows showing the ROM name and its system name, inflating a new row view
 * for each position. A result whose name equals the localized no-games string is treated as a
 * placeholder.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.app.model.Rom;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	private ArrayList<Rom> searches;
	private LayoutInflater inflater;
	Context context;
 
	public SearchAdapter(Context context, ArrayList<Rom> resultaten) {
		searches = resultaten;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(R.layout.item_rom_search, null);

		TextView name = (TextView) vi.findViewById(R.id.tvName);
 
		// The placeholder only gets the red color, and its name text is not set here, so the row
		// shows whatever the layout's tvName holds.
		if (searches.get(position).name.equals(context.getString(R.string.no_games_found))) {
			name.setTextColor(Color.parseColor("#be060a"));
		} else {
			name.setText(searches.get(position).name);
		}
		
		TextView system = (TextView) vi.findViewById(R.id.tvSystem);
		// The system name is set for every row, including the placeholder.
		system.setText(searches.get(position).system_name);
		
		return vi;
			
	}
	
	@Override
	public int getCount() {
		return searches.size();
	}
 
	@Override
	public Object getItem(int position) {
		return searches.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
}
