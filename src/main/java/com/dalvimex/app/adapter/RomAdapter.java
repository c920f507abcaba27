/*
 * Renders rows of a RomList in one of three layouts chosen by constructor flags: a plain name row,
 * a top-rated row and a genre row, the last two with a rating bar set from score divided by votes.
 * The flags are checked in the order standard, toprated, genre, and each set flag inflates a new
 * view that replaces the previous one, so the last set flag decides the layout. With no flag set,
 * the recycled convertView is returned unchanged. Each row also writes the static Roms.showRegion
 * flag, so that flag reflects whichever row was bound last.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.app.RomList;
import com.dalvimex.app.Utils;
import com.dalvimex.app.fragments.Roms;
import com.dalvimex.app.model.Rom;

public class RomAdapter extends BaseAdapter {
	public RomList roms;
	public boolean standard;
	public boolean toprated;
	public boolean genre;
	private LayoutInflater inflater;
	/**
	 * This color is applied to names, except for the red used on the no-games placeholder in the
	 * standard layout.
	 */
	int color;
	Context context;
	
	public RomAdapter(Context context, RomList resultaten, boolean standard, boolean toprated, boolean genre, int color) {
        roms = resultaten;
        inflater = LayoutInflater.from(context);
        this.standard = standard;
        this.toprated = toprated;
        this.genre = genre;
        this.color = color;
        this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		if(this.standard) {
			vi = inflater.inflate(R.layout.item_rom, null);
			
			TextView name = (TextView) vi.findViewById(R.id.tvName);
			name.setText(roms.get(position).name);
		
			// The empty-result placeholder row is recognized by comparing its name with the
			// localized no-games string.
			if (roms.get(position).name.equals(context.getString(R.string.no_games_found))) {
				name.setTextColor(Color.parseColor("#be060a"));
				Roms.showRegion = false;
			} else {
				name.setTextColor(color);
				Roms.showRegion = true;
			}
			
		}
		
		// The placeholder check is repeated here so that it also runs when the standard layout is
		// off.
		if (roms.get(position).name.equals(context.getString(R.string.no_games_found))) {
			Roms.showRegion = false;
		} else {
			Roms.showRegion = true;
			}
			
		if (this.toprated) {
			vi = inflater.inflate(R.layout.item_rom_top_rated, null);
			
			TextView name = (TextView) vi.findViewById(R.id.tvName);
			name.setText(roms.get(position).name);
			name.setTextColor(color);
 
			RatingBar rbRating = (RatingBar) vi.findViewById(R.id.rbRating);
			
			// Float.valueOf throws NumberFormatException for non-numeric text and
			// NullPointerException for null, while zero votes gives Infinity or NaN instead of an
			// exception. For example, score "9" and votes "2" give 4.5 before getRightRating.
			float score = Float.valueOf(roms.get(position).score);
			float votes = Float.valueOf(roms.get(position).votes);
			
			float rating = score/votes;

			rbRating.setRating(Utils.getRightRating(rating));

		}
		
		if (this.genre) {
			vi = inflater.inflate(R.layout.item_rom_genre, null);
			
			TextView name = (TextView) vi.findViewById(R.id.tvName);
			name.setText(roms.get(position).name);
			name.setTextColor(color);
 
			RatingBar rbRating = (RatingBar) vi.findViewById(R.id.rbRating);
			
			float score = Float.valueOf(roms.get(position).score);
			float votes = Float.valueOf(roms.get(position).votes);
			
			float rating = score/votes;

			rbRating.setRating(Utils.getRightRating(rating));

		}

		return vi;
	}
	
	@Override
	public int getCount() {
		return roms.size();
	}
 
	@Override
	public Object getItem(int position) {
		return roms.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
}
