/*
 * Runs Search against the service replacement and reads its result list, spinner entries and
 * started intents. setUp() calls Service.start() before each test, which also restores a server
 * address that an earlier test pointed at a failing path. open() waits until the spinner has an
 * adapter and no layout is pending, so the listener for the first pick has already run. names()
 * and spinner() flatten the results into the strings the assertions compare.
 */
package com.dalvimex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.app.Service;
import com.dalvimex.app.model.Rom;
import com.dalvimex.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Search as the Games tab starts it, against the ROM service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		Service.start();
	}

	/** Opens Search and waits for the answer: the systems it puts in the spinner and its first pick. */
	private Search open(String query) throws Exception {
		Search search = Robolectric.buildActivity(Search.class,
				new Intent().putExtra("query", query)).setup().get();
		Service.waitFor(() -> search.spnSystem.getAdapter() != null && !search.spnSystem.isLayoutRequested());
		return search;
	}

	/**
	 * Each row is written as name/system name; the no-results placeholder has no system name,
	 * which appends as null.
	 */
	private String names(Search search) {
		StringBuilder s = new StringBuilder();
		for (Rom rom : search.searchList)
			s.append(rom.name).append('/').append(rom.system_name).append('|');
		return s.toString();
	}

	private static String spinner(Search search) {
		Adapter a = search.spnSystem.getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			s.append(a.getItem(i)).append('|');
		return s.toString();
	}

	@Test
	public void theQueryListsMatchingGamesAndTheSpinnerCountsThemPerSystem() throws Exception {
		Search search = open("mario kart");
		assertEquals("Super Mario Kart/Super Nintendo|Mario Kart Super Circuit/Game Boy Advance|"
				+ "Mario Kart 64/Nintendo 64|", names(search));
		// Show all carries the total of the per-system counts, 3 here, followed by the systems in
		// name order.
		assertEquals("Show all (3)|Game Boy Advance (1)|Nintendo 64 (1)|Super Nintendo (1)|", spinner(search));
		assertEquals(View.VISIBLE, search.spnSystem.getVisibility());
		// A search opened over this one, as from a game's details, leaves its rows and systems.
		open("star fox");
		assertEquals("Super Mario Kart", ((Rom) search.searchlistView.getAdapter().getItem(0)).name);
		assertEquals("Show all (3)|Game Boy Advance (1)|Nintendo 64 (1)|Super Nintendo (1)|", spinner(search));
	}

	@Test
	public void pickingASystemNarrowsTheResultsAndShowAllWidensThemAgain() throws Exception {
		Search search = open("mario");
		// Position 2 is one system in the spinner built for this query, and the wait accepts only
		// that system's rows in the order the service gives.
		search.spnSystem.setSelection(2, false);
		Service.waitFor(() -> names(search).equals("Super Mario 64/Nintendo 64|Mario Kart 64/Nintendo 64|"));
		search.spnSystem.setSelection(0, false);
		// contains() is used because the full Show all list is longer than these two rows.
		Service.waitFor(() -> names(search).contains("Super Mario World/Super Nintendo")
				&& names(search).contains("Mario Kart 64/Nintendo 64"));
	}

	@Test
	public void noHitsShowsTheToastThePlaceholderThatOpensNothingAndHidesTheSpinner() throws Exception {
		Search search = open("zzz");
		Service.waitFor(() -> "No results".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, search.spnSystem.getVisibility());
		assertEquals("No games found/null|", names(search));
		View row = search.searchlistView.getAdapter().getView(0, null, search.searchlistView);
		assertEquals("No games found", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		search.searchlistView.performItemClick(null, 0, 0);
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void aNewQueryOpensAFreshSearchAResultOpensViewRomAndUpCloses() throws Exception {
		Search search = open("star fox");
		// Submitting from the box starts a new Search, with + for the space, and finishes this one
		// instead of reloading it.
		search.searchView.setQuery("street fighter", true);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(Search.class.getName(), intent.getComponent().getClassName());
		assertEquals("street+fighter", intent.getStringExtra("query"));
		assertTrue(search.isFinishing());

		search = open("star fox");
		// Position 1 is the second row of the results.
		search.searchlistView.performItemClick(null, 1, 1);
		intent = shadowOf(search).getNextStartedActivity();
		assertEquals(ViewRom.class.getName(), intent.getComponent().getClassName());
		assertEquals("Star Fox 64", intent.getStringExtra("name"));
		assertEquals("Nintendo 64", intent.getStringExtra("system_name"));
		shadowOf(search).clickMenuItem(android.R.id.home);
		assertTrue(search.isFinishing());
	}

	@Test
	public void aFailedAnswerShowsTheNoInternetDialog() throws Exception {
		// Appending a path the service doesn't serve makes the request fail; the next setUp()
		// restores the address.
		System.setProperty(Constants.SERVER_PROPERTY,
				System.getProperty(Constants.SERVER_PROPERTY) + "/no-such-service");
		Robolectric.buildActivity(Search.class, new Intent().putExtra("query", "mario")).setup();
		Service.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No internet connection. Lists come from the offline copy.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
