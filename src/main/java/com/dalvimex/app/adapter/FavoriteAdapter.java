/*
 * Shows saved favorites as rows of name and system name. Each count and item lookup reads the
 * favorites from FavoritesDatabase, not from the array handed to the superclass, which stays
 * empty.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.offline.Favorite;
import com.dalvimex.offline.FavoritesDatabase;

import java.util.ArrayList;

public class FavoriteAdapter extends ArrayAdapter<Favorite> {
	/**
	 * Field initializers run after the superclass constructor, so getContext already returns the
	 * context here.
	 */
	private LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	FavoritesDatabase database;
 
	public FavoriteAdapter(Context context) {
		super(context, 0, new ArrayList<Favorite>());
		this.database = new FavoritesDatabase(context);
		this.notifyDataSetChanged();
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = inflater.inflate(R.layout.item_rom_search, null);
 
		TextView tvName = (TextView) vi.findViewById(R.id.tvName);
		TextView tvSystem = (TextView) vi.findViewById(R.id.tvSystem);
		tvName.setText(getItem(position).name);
		tvSystem.setText(getItem(position).system_name);
		return vi;
	}
	
	@Override
	public int getCount() {
		// Each call fetches the full favorites list from the database, so the count follows the
		// stored data without any add calls on this adapter.
		return database != null ? database.getFavorites().size() : 0;
	}
	
	@Override
	public Favorite getItem (int position) {
		// This re-reads the whole list on every lookup, and getView makes two lookups per row.
		return database.getFavorites().get(position);
	}
}
