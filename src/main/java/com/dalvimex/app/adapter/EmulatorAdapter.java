/*
 * Fills a list view with one row per Emulator and picks one of two row layouts by whether the
 * emulator reports itself installed. Installed rows show the name and an "installed" label. Other
 * rows show the name, a cost label from the model and a rating bar set from score divided by
 * votes, passed through Utils.getRightRating. A new row view is inflated on every call, and the
 * recycled convertView is never reused.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.app.Utils;
import com.dalvimex.app.model.Emulator;

import java.util.ArrayList;

public class EmulatorAdapter extends BaseAdapter {
	/**
	 * This field is static, so every adapter instance reads the list given to the most recently
	 * constructed one.
	 */
	private static ArrayList<Emulator> emulators;
	private LayoutInflater inflater;
	Context context;
	/**
	 * These scratch fields are overwritten by getView on each rating computation.
	 */
	float score;
	float votes;
	
	public EmulatorAdapter(Context context, ArrayList<Emulator> resultaten) {
        emulators = resultaten;
        inflater = LayoutInflater.from(context);
        this.context = context;    
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi;
		Emulator emulator = emulators.get(position);
		
		 if (emulator.isInstalled(context)) {
				vi = inflater.inflate(R.layout.item_emu_installed, null);
				
				TextView name = (TextView) vi.findViewById(R.id.tvName);
				name.setText(emulators.get(position).name);
				
				TextView tvInstalled = (TextView) vi.findViewById(R.id.tvInstalled);
				tvInstalled.setText(context.getString(R.string.installed));
			} else {		
		 
		vi = inflater.inflate(R.layout.item_emu, null);
		
		TextView name = (TextView) vi.findViewById(R.id.tvName);
		name.setText(emulators.get(position).name);
		
		TextView tvCost = (TextView) vi.findViewById(R.id.tvCost);
		tvCost.setText(emulator.getLabel());
 
		RatingBar rbRating = (RatingBar) vi.findViewById(R.id.rbRating);
		// A missing score or votes falls back to zero, and with both at zero the float division
		// below yields NaN instead of throwing.
		if (emulators.get(position).score != null && emulators.get(position).votes != null) {
			score = Float.valueOf(emulators.get(position).score);
			votes = Float.valueOf(emulators.get(position).votes);
		
		} else {
			score = 0;
			votes = 0;
		}
		float rating = score / votes;
 
		rbRating.setRating(Utils.getRightRating(rating));
		
		}

		return vi;
	}
	
	@Override
	public int getCount() {
		return emulators.size();
	}
 
	@Override
	public Object getItem(int position) {
		return emulators.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		// There are no stable ids, so the position serves as the id.
		return position;
	}
}
