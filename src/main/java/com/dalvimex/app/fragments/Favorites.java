/*
 * Favorites tab: a ListView filled by FavoriteAdapter. A tap copies every field of the tapped
 * Favorite into intent extras and starts ViewRom with them. Each time the tab resumes, it asks the
 * adapter to refresh.
 */
package com.dalvimex.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalvimex.app.R;
import com.dalvimex.app.activities.ViewRom;
import com.dalvimex.app.adapter.FavoriteAdapter;
import com.dalvimex.offline.Favorite;

/**
 * Tab that lists the favourite games. A tap opens the game's details.
 */
public class Favorites extends SherlockFragment {
	ListView listView;
	FavoriteAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root is the ListView itself, which is why the inflated view is cast and
		// returned as the fragment's view.
		listView = (ListView) inflater.inflate(R.layout.favorites, container, false);
		adapter = new FavoriteAdapter(getSherlockActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Favorite rom = adapter.getItem(position);
				Intent i = new Intent(getSherlockActivity(), ViewRom.class);
				// Each Rom field goes as a String extra under its own field name. date, the
				// Favorite's own field, isn't sent.
				i.putExtra("id", rom.id);
				i.putExtra("name", rom.name);
				i.putExtra("filename", rom.filename);
				i.putExtra("filesize", rom.filesize);
				i.putExtra("system", rom.system);
				i.putExtra("system_name", rom.system_name);
				i.putExtra("votes", rom.votes);
				i.putExtra("score", rom.score);
				i.putExtra("downloads", rom.downloads);
				i.putExtra("genre", rom.genre);
				i.putExtra("genre_name", rom.genre_name);
				i.putExtra("screenshot1", rom.screenshot1);
				i.putExtra("screenshot2", rom.screenshot2);
				i.putExtra("region", rom.region);
				startActivity(i);
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		// super.onResume comes first, as the fragment lifecycle requires.
		super.onResume();
		// A game may have been added or removed on its detail screen.
		adapter.notifyDataSetChanged();
	}
}
