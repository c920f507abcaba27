/*
 * Tests the games tab (tab 1 of Main's pager) under Robolectric, using the Service and Utils test
 * helpers. setUp builds Main and waits until the tab has its menu and the genre file exists. Each
 * test then picks a system on spnSystem and a list on spnLetter, spnGenre or spnTop, and reads the
 * rows straight from the RomAdapter. spnSystem, spnLetter and spnGenre are read as static fields
 * of Roms, while spnTop belongs to the tab instance. Several tests point Constants.SERVER_PROPERTY
 * at an unreachable address or a path the service does not serve, to force the offline and failure
 * paths, and they check cache files, started intents and dialogs.
 */
package com.dalvimex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.dalvimex.app.R;
import com.dalvimex.app.Service;
import com.dalvimex.app.Utils;
import com.dalvimex.app.activities.Main;
import com.dalvimex.app.activities.OfflineSearch;
import com.dalvimex.app.activities.Search;
import com.dalvimex.app.activities.ViewRom;
import com.dalvimex.app.adapter.RomAdapter;
import com.dalvimex.app.model.Rom;
import com.dalvimex.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Games tab as Main's pager holds it, against the ROM service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RomsTest {
	ActivityController<Main> controller;
	Main main;
	Roms roms;

	@Before
	public void setUp() throws Exception {
		controller = Service.mainController();
		main = controller.get();
		roms = (Roms) Service.tab(main, 1);
		// The systems with genres are asked for as the tab is built.
		Service.waitFor(() -> roms.menu != null && Utils.getGenreFile().exists());
	}

	/** Picks an entry and waits for the screen to take it: a spinner hands its pick on at layout. */
	private void pick(Spinner spinner, int position) throws Exception {
		spinner.setSelection(position);
		laidOut();
	}

	private void laidOut() throws Exception {
		// A spinner passes on its selection only during layout, so the wait lasts until the whole
		// view tree has no layout pending.
		Service.waitFor(() -> !roms.listView.getRootView().isLayoutRequested());
	}

	/** Picks a list and waits for the rows that it shows. */
	private String show(Spinner spinner, int position) throws Exception {
		// Same identity test as in the emulators tab: the wait ends only when the pick puts a
		// different adapter object on the list.
		ListAdapter before = roms.listView.getAdapter();
		pick(spinner, position);
		Service.waitFor(() -> roms.listView.getAdapter() != before);
		return names();
	}

	private RomAdapter adapter() {
		// Null until some list has been shown; names() and the tests that call adapter() need a
		// RomAdapter here.
		return (RomAdapter) roms.listView.getAdapter();
	}

	private String names() {
		StringBuilder s = new StringBuilder();
		// Reads the adapter's roms field directly, so the placeholder row shows up here as a Rom
		// named "No games found".
		for (Rom rom : adapter().roms)
			s.append(rom.name).append('|');
		return s.toString();
	}

	/** Picks a system and a list, and waits for the service's answer to be cached. */
	private void load(int system, Spinner list, int position, java.io.File cache) throws Exception {
		pick(Roms.spnSystem, system);
		show(list, position);
		// The cache file can appear after the rows are shown, so it gets its own wait.
		Service.waitFor(() -> cache.exists());
	}

	@Test
	public void pickingASystemShowsTheListSpinnersAndGenreOnlyForGenreSystems() throws Exception {
		// System 1 (snes) offers genres, system 2 shows the letter spinner without genre, and
		// position 0 hides the list spinners.
		pick(Roms.spnSystem, 1);
		assertEquals(View.VISIBLE, Roms.spnLetter.getVisibility());
		assertEquals(View.VISIBLE, roms.spnTop.getVisibility());
		assertEquals(View.VISIBLE, Roms.spnGenre.getVisibility());
		pick(Roms.spnSystem, 2);
		assertEquals(View.VISIBLE, Roms.spnLetter.getVisibility());
		assertEquals(View.GONE, Roms.spnGenre.getVisibility());
		pick(Roms.spnSystem, 0);
		assertEquals(View.GONE, Roms.spnLetter.getVisibility());
	}

	@Test
	public void aLetterListsTheGamesStartingWithItAndHashThoseStartingWithADigit() throws Exception {
		pick(Roms.spnSystem, 1);
		// Position 2 is A, so position 20 is S. The pattern demands exactly 15 pipe-terminated
		// names that each start with S. The shown list becomes the failure message.
		assertTrue(show(Roms.spnLetter, 20), names().matches("(S[^|]*\\|){15}"));
		// Position 1 lists the games that start with a digit, sorted by name.
		assertEquals("3 Ninjas Kick Back|7th Saga|", show(Roms.spnLetter, 1));
	}

	@Test
	public void anEmptyListShowsTheRedPlaceholderThatOpensNothing() throws Exception {
		pick(Roms.spnSystem, 1);
		// Position 25 is X; with no games for it, the placeholder is the only row.
		assertEquals("No games found|", show(Roms.spnLetter, 25));
		View row = adapter().getView(0, null, roms.listView);
		// The placeholder row shows its name in red.
		assertEquals(Color.parseColor("#be060a"), ((TextView) row.findViewById(R.id.tvName)).getCurrentTextColor());
		roms.listView.performItemClick(row, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aGenreListsTheSystemsGamesOfThatGenreWithRatings() throws Exception {
		pick(Roms.spnSystem, 1);
		// Genre position 2 is Platform: all ten games carry that genre_name, and the genre flag
		// gives each row a rating bar.
		show(Roms.spnGenre, 2);
		assertTrue(adapter().genre);
		assertEquals(10, adapter().getCount());
		for (Rom rom : adapter().roms)
			assertEquals("Platform", rom.genre_name);
		assertTrue(adapter().getView(0, null, roms.listView).findViewById(R.id.rbRating) != null);
	}

	@Test
	public void topRatedListsRatedGamesBestFirstOrThePlaceholder() throws Exception {
		// Position 1 of spnTop is the top-rated list. load() waits until the service's answer is
		// cached in the snes file.
		load(1, roms.spnTop, 1, Utils.getTopRatedFile("snes"));
		// Reselecting the same position would not fire the spinner's listener, so the test steps
		// to 0 and back to show the list again, this time from the cache.
		pick(roms.spnTop, 0);
		show(roms.spnTop, 1);
		assertTrue(adapter().toprated);
		float last = 5;
		for (Rom rom : adapter().roms) {
			// Average rating is score / votes. For example, 564 / 150 gives 3.76. Each row must be
			// no higher than the one before, starting from the maximum of 5.
			float rating = Float.parseFloat(rom.score) / Float.parseFloat(rom.votes);
			assertTrue(rating <= last);
			last = rating;
		}
		// A cap of 50 rows.
		assertTrue(adapter().getCount() > 5 && adapter().getCount() <= 50);
		// The service's answer for a system with no rated games.
		Utils.saveFile("<roms></roms>", Utils.getTopRatedFile("n64"));
		// System 4 reads the n64 cache written just above, so the top-rated list falls back to the
		// placeholder.
		pick(Roms.spnSystem, 4);
		assertEquals("No games found|", show(roms.spnTop, 1));
		// Only checks that building the placeholder row does not throw.
		adapter().getView(0, null, roms.listView);
	}

	@Test
	public void allGamesListsEveryGameWithSystemAndGenreNames() throws Exception {
		// Position 2 of spnTop is the all-games list, 57 games for snes. The wait on the count
		// follows the cache wait, because the rows may change after the file appears.
		load(1, roms.spnTop, 2, Utils.getAllFile("snes"));
		Service.waitFor(() -> adapter().getCount() == 57);
		Rom first = adapter().roms.get(0);
		assertEquals("Super Mario World", first.name);
		assertEquals("Super Nintendo", first.system_name);
		assertEquals("Platform", first.genre_name);
		assertEquals("Japan", first.region);
		pick(roms.spnTop, 0);
		// Showing the list again, now from the cache, gives the same 57 rows.
		show(roms.spnTop, 2);
		assertEquals(57, adapter().getCount());
	}

	@Test
	public void aFirstVisitShowsTheBundledListAndTheNextTheOneTheServiceAnswered() throws Exception {
		// Keeps the real service address for the screenshot check at the end.
		String server = System.getProperty(Constants.SERVER_PROPERTY);
		// Port 1 refuses connections, so this first visit can only show the list bundled with the
		// app. Its rows have empty screenshots and nothing is cached.
		System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:1");
		pick(Roms.spnSystem, 1);
		assertEquals("ActRaiser|", show(Roms.spnLetter, 2));
		assertEquals("", adapter().roms.get(0).screenshot1);
		assertFalse(Utils.getLetterFile("snes", "a").exists());
		// From here the service has to answer, because the wait below needs the letter file to be
		// written.
		Service.start();
		pick(Roms.spnLetter, 0);
		show(Roms.spnLetter, 2);
		Service.waitFor(() -> Utils.getLetterFile("snes", "a").exists());
		// Unreachable again, so this third visit can only come from the cache. The service-built
		// screenshot URL for id 148 proves that.
		System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:1");
		pick(Roms.spnLetter, 0);
		assertEquals("ActRaiser|", show(Roms.spnLetter, 2));
		assertEquals(server + "/roms/screenshots/148/1.png", adapter().roms.get(0).screenshot1);
	}

	@Test
	public void aFailedRequestShowsTheNoInternetWarningOnTheAllGamesListAndOnAVote() throws Exception {
		String server = System.getProperty(Constants.SERVER_PROPERTY);
		// A path the service does not serve gets a 404 reply, so every request fails while the
		// property points here.
		System.setProperty(Constants.SERVER_PROPERTY, server + "/no-such-service");
		pick(Roms.spnSystem, 1);
		show(roms.spnTop, 2);
		Service.waitFor(Service::warned);
		// The warning appears, yet the all-games list still shows its 57 games.
		assertEquals(57, adapter().getCount());

		System.setProperty(Constants.SERVER_PROPERTY, server);
		// The service is reachable again, so ViewRom, built from the intent that the tap on row 5
		// started, can load its details and similar games.
		roms.listView.performItemClick(null, 5, 5);
		ViewRom viewRom = Robolectric.buildActivity(ViewRom.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// The similar games are asked for last, a second after the details.
		Service.waitFor(() -> ((LinearLayout) viewRom.findViewById(R.id.similarLayout)).getChildCount() > 0);
		// Breaks the service again only after ViewRom has loaded, so that the vote is the request
		// that fails.
		System.setProperty(Constants.SERVER_PROPERTY, server + "/no-such-service");
		shadowOf(viewRom).clickMenuItem(R.id.action_rate);
		// Picks the first rating in the rate dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Service.waitFor(Service::warned);
	}

	@Test
	public void listsAskedForAsTheScreenClosesAreStillCached() throws Exception {
		pick(Roms.spnSystem, 1);
		// Calls the listeners directly, with no layout, so the letter (a), genre (platform),
		// top-rated and all-games requests all start just before destroy. All four cache files
		// must still appear afterwards.
		Roms.spnLetter.getOnItemSelectedListener().onItemSelected(null, null, 2, 2);
		Roms.spnGenre.getOnItemSelectedListener().onItemSelected(null, null, 2, 2);
		roms.spnTop.getOnItemSelectedListener().onItemSelected(null, null, 1, 1);
		roms.spnTop.getOnItemSelectedListener().onItemSelected(null, null, 2, 2);
		controller.pause().stop().destroy();
		Service.waitFor(() -> Utils.getLetterFile("snes", "a").exists() && Utils.getGenreFile("snes", "platform").exists()
				&& Utils.getTopRatedFile("snes").exists() && Utils.getAllFile("snes").exists());
	}

	@Test
	public void theRegionFilterListsCountsFiltersAndCancelKeepsTheEarlierChoice() throws Exception {
		load(1, roms.spnTop, 2, Utils.getAllFile("snes"));
		Service.waitFor(() -> adapter().getCount() == 57);
		// The region item is enabled only after the menu is prepared again with the all-games list
		// loaded.
		roms.onPrepareOptionsMenu(roms.menu);
		assertTrue(roms.menu.findItem(R.id.action_region).isEnabled());
		AlertDialog dialog = openRegions();
		ListView regions = dialog.getListView();
		// Each entry reads "Region (count)"; entry 0 is Europe.
		assertEquals("Europe (", regions.getAdapter().getItem(0).toString().substring(0, 8));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Press one leaves every region unchecked, so the toggle now offers "Check all".
		assertEquals("Check all", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// Checks only Europe, then OK filters the list.
		regions.performItemClick(null, 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		int europe = adapter().getCount();
		assertTrue(europe > 0 && europe < 57);
		for (Rom rom : adapter().roms)
			assertEquals("Europe", rom.region);
		// The entry's count matches the filtered list, for example "Europe (12)" when 12 rows
		// remain.
		assertTrue(regions.getAdapter().getItem(0).toString().equals("Europe (" + europe + ")"));

		dialog = openRegions();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Cancel throws away the toggle, so reopening still shows only Europe checked.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog = openRegions();
		assertTrue(dialog.getListView().isItemChecked(0));
		assertFalse(dialog.getListView().isItemChecked(1));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// After three presses every region is checked, so OK brings back all 57 games.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(57, adapter().getCount());
	}

	private AlertDialog openRegions() throws Exception {
		roms.onOptionsItemSelected(roms.menu.findItem(R.id.action_region));
		// Takes the most recent dialog, so each call must come right after the menu item opens a
		// new one.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void resetEmptiesTheListAndPutsTheSpinnersBack() throws Exception {
		pick(Roms.spnSystem, 1);
		show(Roms.spnLetter, 20);
		// The first reset empties the list and sets the letter back to 0 but keeps the system. The
		// second reset also sets the system back to 0.
		roms.onOptionsItemSelected(roms.menu.findItem(R.id.action_reset));
		laidOut();
		assertEquals(0, roms.listView.getAdapter().getCount());
		assertEquals(0, Roms.spnLetter.getSelectedItemPosition());
		assertEquals(1, Roms.spnSystem.getSelectedItemPosition());
		roms.onOptionsItemSelected(roms.menu.findItem(R.id.action_reset));
		laidOut();
		assertEquals(0, Roms.spnSystem.getSelectedItemPosition());
	}

	@Test
	public void theSearchBoxOpensSearchOnlineAndOfflineSearchOffline() throws Exception {
		SearchView search = (SearchView) roms.menu.findItem(R.id.action_search).getActionView();
		// Submitting with a network available starts Search with the query.
		search.setQuery("mario", true);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Search.class.getName(), intent.getComponent().getClassName());
		assertEquals("mario", intent.getStringExtra("query"));
		// With no active network the same box starts OfflineSearch instead.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		search.setQuery("zelda", true);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OfflineSearch.class.getName(), intent.getComponent().getClassName());
		assertEquals("zelda", intent.getStringExtra("query"));
	}

	@Test
	public void tappingAGameOpensViewRomWithItsFields() throws Exception {
		pick(Roms.spnSystem, 1);
		show(Roms.spnLetter, 20);
		// Row 2 of the S list is Star Fox; its fields travel to ViewRom as string extras.
		roms.listView.performItemClick(null, 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewRom.class.getName(), intent.getComponent().getClassName());
		assertEquals("Star Fox", intent.getStringExtra("name"));
		assertEquals("106", intent.getStringExtra("id"));
		assertEquals("Europe", intent.getStringExtra("region"));
		assertEquals("Action", intent.getStringExtra("genre_name"));
	}
	/**
	 * The same extras that a tap on Star Fox sends, with empty screenshots, so ViewRom opens
	 * without a list tap.
	 */
	private static Intent starFox() {
		return new Intent().putExtra("id", "106").putExtra("name", "Star Fox").putExtra("system", "snes")
				.putExtra("system_name", "Super Nintendo").putExtra("votes", "150").putExtra("score", "564")
				.putExtra("genre", "action").putExtra("genre_name", "Action").putExtra("screenshot1", "")
				.putExtra("screenshot2", "");
	}

	@Test
	public void theLetterAndGenreButtonsBringTheGamesTabToThatList() throws Exception {
		// Main is paused while ViewRom runs, so the choice is applied when Main resumes.
		controller.pause();
		ViewRom viewRom = Robolectric.buildActivity(ViewRom.class, starFox()).setup().get();
		viewRom.findViewById(R.id.btnLetter).performClick();
		assertTrue(viewRom.isFinishing());
		controller.resume();
		// The letter button brings back the S list: system 1, letter 20, and the action bar's tab
		// 1.
		Service.waitFor(() -> adapter() != null && names().matches("(S[^|]*\\|){15}"));
		assertEquals(1, Roms.spnSystem.getSelectedItemPosition());
		assertEquals(20, Roms.spnLetter.getSelectedItemPosition());
		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());

		controller.pause();
		Robolectric.buildActivity(ViewRom.class, starFox()).setup().get().findViewById(R.id.btnGenre).performClick();
		controller.resume();
		Service.waitFor(() -> adapter().genre);
		// Star Fox's genre is action, which sits at position 1 of the genre spinner; that spinner
		// is made visible again.
		assertEquals(1, Roms.spnGenre.getSelectedItemPosition());
		assertEquals(View.VISIBLE, Roms.spnGenre.getVisibility());
	}

}
