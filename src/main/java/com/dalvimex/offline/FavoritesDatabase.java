/*
 * SQLiteOpenHelper over one favorites table. addFavorite writes a row from fourteen strings plus a
 * date, getFavorites and getFavoriteById read rows back into Favorite objects, and deleteFavorite
 * removes a row by id. COLUMNS links the order of the Java values to the column names in both
 * directions.
 */
package com.dalvimex.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite games, kept in SQLite on the device.
 */
public class FavoritesDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "favorites.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "favorites";
	/**
	 * Same order as the Rom constructor's parameters. addFavorite pairs values with it by
	 * position, and query builds each Favorite from v[0] to v[13], so a new column has to go in
	 * the same place in all three.
	 */
	private static final String[] COLUMNS = { "id", "name", "filename",
			"filesize", "system", "system_name", "votes", "score", "downloads",
			"genre", "genre_name", "screenshot1", "screenshot2", "region" };

	public FavoritesDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and a second row with the
		// same id conflicts. A numeric id string such as "12" is stored as the integer 12.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT, filename TEXT, "
				+ "filesize TEXT, system TEXT, system_name TEXT, votes TEXT, score TEXT, "
				+ "downloads TEXT, genre TEXT, genre_name TEXT, screenshot1 TEXT, "
				+ "screenshot2 TEXT, region TEXT, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, with every stored favourite, then creates it again
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * The newest favourite first.
	 */
	public List<Favorite> getFavorites() {
		// A null selection matches every row.
		return query(null, null);
	}

	/**
	 * The favourite with this id, or null when it is not stored.
	 */
	public Favorite getFavoriteById(int id) {
		// The int is bound as text; the column's integer affinity turns "12" into 12 for the
		// comparison, so the row still matches.
		List<Favorite> favorites = query("id = ?", new String[] { String.valueOf(id) });
		return favorites.isEmpty() ? null : favorites.get(0);
	}

	public void addFavorite(String id, String name, String filename,
			String filesize, String system, String system_name, String votes,
			String score, String downloads, String genre, String genre_name,
			String screenshot1, String screenshot2, String region, long date) {
		String[] values = { id, name, filename, filesize, system, system_name,
				votes, score, downloads, genre, genre_name, screenshot1,
				screenshot2, region };
		ContentValues row = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++)
			row.put(COLUMNS[i], values[i]);
		row.put("date", date);
		// CONFLICT_REPLACE deletes the old row for an id that is already stored and inserts this
		// one, so adding again updates the fields and the date instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE, null, row,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteFavorite(int id) {
		// An id that isn't stored deletes nothing and doesn't throw.
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
	}

	private List<Favorite> query(String selection, String[] selectionArgs) {
		List<Favorite> favorites = new ArrayList<Favorite>();
		// Null columns reads them all, and rows come newest date first; a lookup by id yields at
		// most one row.
		Cursor c = getReadableDatabase().query(TABLE, null, selection,
				selectionArgs, null, null, "date DESC");
		while (c.moveToNext()) {
			String[] v = new String[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++)
				v[i] = c.getString(c.getColumnIndexOrThrow(COLUMNS[i]));
			favorites.add(new Favorite(v[0], v[1], v[2], v[3], v[4], v[5], v[6],
					v[7], v[8], v[9], v[10], v[11], v[12], v[13],
					c.getLong(c.getColumnIndexOrThrow("date"))));
		}
		c.close();
		return favorites;
	}
}
