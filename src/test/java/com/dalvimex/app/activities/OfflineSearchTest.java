/*
 * Drives OfflineSearch through its spinner and search box and reads back what its list shows.
 * open() builds the activity with a query extra and waits for its first adapter. pick() selects a
 * system and collects the names in the new adapter that the pick brings. The tests check which
 * list a query reads, that the downloaded copy comes before the bundled one, and where a submitted
 * query or a tapped result leads.
 */
package com.dalvimex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;

import com.dalvimex.app.Service;
import com.dalvimex.app.Utils;
import com.dalvimex.app.model.Rom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * OfflineSearch as the Games tab starts it without a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSearchTest {

	/** Opens OfflineSearch and waits for the spinner's first pick, which empties the list. */
	private OfflineSearch open(String query) throws Exception {
		OfflineSearch search = Robolectric.buildActivity(OfflineSearch.class,
				new Intent().putExtra("query", query)).setup().get();
		Service.waitFor(() -> search.searchlistView.getAdapter() != null);
		return search;
	}

	/** Picks a system and waits for the list that it shows. */
	private String pick(OfflineSearch search, int system) throws Exception {
		ListAdapter before = search.searchlistView.getAdapter();
		search.spnSystem.setSelection(system, false);
		// The wait is for a new adapter object, not new contents, so a pick that doesn't replace
		// the adapter times out after 20 seconds.
		Service.waitFor(() -> search.searchlistView.getAdapter() != before);
		StringBuilder s = new StringBuilder();
		// A null adapter ends the loop at once and gives an empty string.
		for (int i = 0; search.searchlistView.getAdapter() != null
				&& i < search.searchlistView.getAdapter().getCount(); i++)
			s.append(((Rom) search.searchlistView.getAdapter().getItem(i)).name).append('|');
		return s.toString();
	}

	@Test
	public void theSpinnerOpensAndASystemSearchesItsListForTheQueryFirstLetter() throws Exception {
		OfflineSearch search = open("St");
		// The spinner's popup opens by itself once the activity has started.
		Service.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals("Star Fox|Street Fighter II Turbo|Stunt Race FX|Super Castlevania IV|Super Ghouls 'n Ghosts|", pick(search, 1));
		// System 3 yields only the placeholder row, and system 0 leaves an adapter with no rows.
		assertEquals("No games found|", pick(search, 3));
		assertEquals("", pick(search, 0));
		assertEquals(0, search.searchlistView.getCount());
		// With the box emptied, a system searches nothing.
		search.searchView.setQuery("", false);
		assertEquals("", pick(search, 1));
	}

	@Test
	public void theDownloadedListComesBeforeTheAssetAndADigitUsesTheHashList() throws Exception {
		// A file saved in the cache under the s letter name is read instead of the bundled asset;
		// a query that starts with a digit reads the # list.
		Utils.saveFile("<roms><rom><id>9</id><name>Star Ocean</name></rom></roms>",
				Utils.getLetterFile("snes", "s"));
		assertEquals("Star Ocean|", pick(open("star"), 1));
		assertEquals("7th Saga|", pick(open("7th"), 1));
	}

	@Test
	public void aQueryOpensSearchOnlineOrOfflineSearchOfflineAndAResultOpensViewRom() throws Exception {
		OfflineSearch search = open("star");
		search.searchView.setQuery("star fox", true);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(Search.class.getName(), intent.getComponent().getClassName());
		// The space in the submitted query becomes +.
		assertEquals("star+fox", intent.getStringExtra("query"));

		search = open("star");
		// With no active network, the same submit opens OfflineSearch again.
		shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		search.searchView.setQuery("star fox", true);
		assertEquals(OfflineSearch.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		search = open("star");
		pick(search, 1);
		search.searchlistView.performItemClick(null, 0, 0);
		intent = shadowOf(search).getNextStartedActivity();
		assertEquals(ViewRom.class.getName(), intent.getComponent().getClassName());
		assertEquals("Star Fox", intent.getStringExtra("name"));
	}
}
