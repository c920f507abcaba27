/*
 * A plain holder for a game's fields, public and mutable, set by one constructor. Favorite extends
 * it, and FavoritesDatabase stores the fields in the same order.
 */
package com.dalvimex.app.model;

/**
 * One game as the service lists it. Every field is kept as the text the service sent.
 */
public class Rom {
	public String id, name, filename, filesize, system, system_name, votes,
			score, downloads, genre, genre_name, screenshot1, screenshot2,
			region;

	/**
	 * Fourteen parameters of one type, so swapped arguments still compile; callers must keep
	 * exactly this order.
	 */
	public Rom(String id, String name, String filename, String filesize,
			String system, String system_name, String votes, String score,
			String downloads, String genre, String genre_name,
			String screenshot1, String screenshot2, String region) {
		this.id = id;
		this.name = name;
		this.filename = filename;
		this.filesize = filesize;
		this.system = system;
		this.system_name = system_name;
		this.votes = votes;
		this.score = score;
		this.downloads = downloads;
		this.genre = genre;
		this.genre_name = genre_name;
		this.screenshot1 = screenshot1;
		this.screenshot2 = screenshot2;
		this.region = region;
	}
}
