/*
 * Backs a spinner of system names with the platform simple_spinner_item layout and restyles its
 * text on every call. BaseAdapter's getDropDownView delegates to getView, so the open list and the
 * closed spinner use the same row styling.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchSystemDropDownAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> searchsystems;
 
	public SearchSystemDropDownAdapter(Context context, ArrayList<String> resultaten) {
		searchsystems = resultaten;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(android.R.layout.simple_spinner_item, null);
 
		TextView system = (TextView) vi.findViewById(android.R.id.text1);
		system.setText(searchsystems.get(position));
		// setTextSize(float) takes scaled pixels, while setPadding below takes raw pixels.
		system.setTextSize(17);
		system.setTextColor(Color.BLACK);
		system.setPadding(5, 5, 5, 5);
		
		return vi;
			
	}
	
	@Override
	public int getCount() {
		return searchsystems.size();
	}
 
	@Override
	public Object getItem(int position) {
		return searchsystems.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
}
