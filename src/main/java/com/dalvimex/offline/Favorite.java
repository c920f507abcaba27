/*
 * A Rom plus the time it was stored. FavoritesDatabase writes that time to its date column and
 * sorts favourites by it, newest first.
 */
package com.dalvimex.offline;

import com.dalvimex.app.model.Rom;

/**
 * A stored favourite: the game's fields and the time it was added.
 */
public class Favorite extends Rom {
	/**
	 * Stored as a plain long and only compared for ordering.
	 */
	public long date;

	public Favorite(String id, String name, String filename, String filesize,
			String system, String system_name, String votes, String score,
			String downloads, String genre, String genre_name,
			String screenshot1, String screenshot2, String region, long date) {
		super(id, name, filename, filesize, system, system_name, votes, score,
				downloads, genre, genre_name, screenshot1, screenshot2, region);
		this.date = date;
	}
}
