/*
 * Opens ViewRom with the extras that the list screens send and checks what it shows and starts,
 * against the service replacement and Robolectric's shadows. setUp() starts the service and keeps
 * its address in server, which game() uses for the screenshot URLs; open() waits for the parts
 * ViewRom fills in after creation. Tests change shared state between openings: the server
 * property, the favorites database, installed packages, ad flags and the static visit counter.
 * Each opening reads the state set just before it.
 */
package com.dalvimex.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.app.Service;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dalvimex.app.Utils;
import com.dalvimex.app.adapter.FavoriteAdapter;
import com.dalvimex.offline.FavoritesDatabase;
import com.dalvimex.utils.Constants;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ViewRom as the Games tab, Search or Favorites start it, against the ROM service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewRomTest {
	/**
	 * Read after Service.start(), so it holds the working address even when an earlier test left a
	 * broken one.
	 */
	String server;

	@Before
	public void setUp() throws Exception {
		Service.start();
		server = System.getProperty(Constants.SERVER_PROPERTY);
	}

	/** The extras the Games tab sends for a game, with stale votes and score. */
	private Intent game(String id, String name, String system, String systemName, String genre,
			String genreName, String votes, String score) {
		// The screenshot URLs point at the service by id, so a game without a second image there
		// shows the fallback drawable.
		return new Intent().putExtra("id", id).putExtra("name", name).putExtra("filename", name + ".zip")
				.putExtra("filesize", "512K").putExtra("system", system).putExtra("system_name", systemName)
				.putExtra("votes", votes).putExtra("score", score).putExtra("downloads", "100")
				.putExtra("genre", genre).putExtra("genre_name", genreName)
				.putExtra("screenshot1", server + "/roms/screenshots/" + id + "/1.png")
				.putExtra("screenshot2", server + "/roms/screenshots/" + id + "/2.png").putExtra("region", "Europe");
	}

	private Intent starFox() {
		// The stale 10 votes and score of 40 let a test see the service's values replace them.
		return game("106", "Star Fox", "snes", "Super Nintendo", "action", "Action", "10", "40");
	}

	/** Opens ViewRom and waits for its emulator row and the similar games, asked for a second later. */
	private ViewRom open(Intent intent) throws Exception {
		ViewRom viewRom = Robolectric.buildActivity(ViewRom.class, intent).setup().get();
		// Waits on both, since the emulator row and the similar list arrive separately; a game
		// with no similar games would time out here.
		Service.waitFor(() -> viewRom.tvEmulator.length() > 0
				&& ((LinearLayout) viewRom.findViewById(R.id.similarLayout)).getChildCount() > 0);
		return viewRom;
	}

	@Test
	public void itShowsTheGameThenRefreshesVotesScoreAndTheNintendoFlagFromTheService() throws Exception {
		// The broken address is in place only for setup(), which covers the first refresh.
		System.setProperty(Constants.SERVER_PROPERTY, server + "/no-such-service");
		ViewRom viewRom = Robolectric.buildActivity(ViewRom.class, game("163", "Ecco the Dolphin",
				"genesis", "Sega Genesis", "0", "0", "0", "0")).setup().get();
		// The first refresh fails; the one a second later reaches the service.
		System.setProperty(Constants.SERVER_PROPERTY, server);
		assertEquals("Ecco the Dolphin", viewRom.tvName.getText().toString());
		assertEquals("Sega Genesis", viewRom.btnSystem.getText().toString());
		// The letter button shows the first letter of the name, and genre 0 and zero votes keep
		// the genre button and the vote row GONE until the service answers.
		assertEquals("E", viewRom.btnLetter.getText().toString());
		assertEquals(View.GONE, viewRom.btnGenre.getVisibility());
		assertEquals(View.GONE, viewRom.findViewById(R.id.voteLayout).getVisibility());
		Service.waitFor(Service::warned);
		Service.waitFor(() -> viewRom.findViewById(R.id.voteLayout).getVisibility() == View.VISIBLE);
		// The 3.6 in the text and in the bar comes from the service, since the extras carried 0
		// votes.
		assertEquals(" (3.6/5, 40 votes)", viewRom.tvVotes.getText().toString());
		assertEquals(3.6f, viewRom.rbRating.getRating(), 0.01f);

		ViewRom starFox = open(starFox());
		assertEquals("Action", starFox.btnGenre.getText().toString());
		// The refresh replaces the stale 10 votes with the service's 150.
		Service.waitFor(() -> starFox.tvVotes.getText().toString().equals(" (3.8/5, 150 votes)"));
		starFox.btnMoreInfo.performClick();
		// The name is percent-encoded and joined to the system with +.
		assertTrue(shadowOf(starFox).getNextStartedActivity().getDataString().endsWith("q=Star%20Fox+snes+rom+paradise"));
	}

	@Test
	public void screenshotsLoadAMissingOneShowsNotAvailableAndATapOpensScreenShots() throws Exception {
		ViewRom viewRom = open(game("101", "Super Mario World", "snes", "Super Nintendo", "platform",
				"Platform", "12", "42"));
		Service.waitFor(() -> viewRom.img2.getDrawable() != null && viewRom.img1.getDrawable() != null);
		// Game 101 has no second screenshot on the service, so img2 falls back to the notavailable
		// drawable while img1 decodes into a bitmap.
		assertEquals(R.drawable.notavailable, shadowOf(viewRom.img2.getDrawable()).getCreatedFromResId());
		assertTrue(viewRom.img1.getDrawable() instanceof BitmapDrawable);
		viewRom.img1.performClick();
		Intent intent = shadowOf(viewRom).getNextStartedActivity();
		assertEquals(ScreenShots.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("position", -1));

		ScreenShots screenShots = Robolectric.buildActivity(ScreenShots.class,
				intent.putExtra("position", 1)).setup().get();
		Gallery gallery = screenShots.gallery;
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(server + "/roms/screenshots/101/2.png", gallery.getAdapter().getItem(1));
	}

	@Test
	public void theFavoriteButtonStoresAndDeletesTheGameAndTheFavoritesTabOpensIt() throws Exception {
		ViewRom viewRom = open(starFox());
		assertEquals("Add to favorites", viewRom.btnFavorite.getText().toString());
		viewRom.btnFavorite.performClick();
		// The text and the star change at once, and the database holds the game under the int id
		// 106.
		assertEquals("Remove from favorites", viewRom.btnFavorite.getText().toString());
		assertEquals(R.drawable.star, shadowOf(viewRom.ivStar.getDrawable()).getCreatedFromResId());
		assertNotNull(new FavoritesDatabase(viewRom).getFavoriteById(106));

		// startMain() builds a fresh Main whose Favorites tab reads the database, so the stored
		// game is its only row.
		Main main = Service.startMain();
		android.widget.ListView favorites = (android.widget.ListView) main.findViewById(R.id.favoriteslist);
		FavoriteAdapter adapter = (FavoriteAdapter) favorites.getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals("Star Fox", adapter.getItem(0).name);
		favorites.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewRom.class.getName(), intent.getComponent().getClassName());
		// The Favorites tab sends the id as a string, and the ViewRom opened from it still knows
		// the game is a favorite.
		assertEquals("106", intent.getStringExtra("id"));

		viewRom = open(intent);
		assertEquals("Remove from favorites", viewRom.btnFavorite.getText().toString());
		viewRom.btnFavorite.performClick();
		assertEquals(R.drawable.star_empty, shadowOf(viewRom.ivStar.getDrawable()).getCreatedFromResId());
		assertNull(new FavoritesDatabase(viewRom).getFavoriteById(106));
	}

	@Test
	public void similarGamesAppearAndATapOpensTheirDetails() throws Exception {
		ViewRom viewRom = open(starFox());
		LinearLayout similar = (LinearLayout) viewRom.findViewById(R.id.similarLayout);
		// Each similar game is a LinearLayout whose child 1 holds the name.
		assertEquals(4, similar.getChildCount());
		LinearLayout first = (LinearLayout) similar.getChildAt(0);
		assertEquals("Super Metroid", ((TextView) first.getChildAt(1)).getText().toString());
		first.performClick();
		Intent intent = shadowOf(viewRom).getNextStartedActivity();
		assertEquals("103", intent.getStringExtra("id"));
		// The tap starts an activity for id 103 and finishes this one.
		assertTrue(viewRom.isFinishing());
	}

	@Test
	public void theEmulatorRowLinksToTheSystemsEmulatorOrLaunchesItWhenInstalled() throws Exception {
		ViewRom viewRom = open(starFox());
		// While the emulator package isn't installed, the row offers an install link and opens its
		// store page.
		assertEquals("Install emulator: SuperEmu", viewRom.tvEmulator.getText().toString());
		viewRom.tvEmulator.performClick();
		assertEquals("http://store.example/apps/superemu",
				shadowOf(viewRom).getNextStartedActivity().getDataString());

		PackageInfo emulator = new PackageInfo();
		emulator.packageName = "org.dalvimex.emu.superemu";
		// The package needs an activity with a MAIN/LAUNCHER filter for a launch intent to
		// resolve; ViewRom is opened again because the row is chosen when it loads.
		shadowOf(viewRom.getPackageManager()).installPackage(emulator);
		ComponentName launcher = new ComponentName(emulator.packageName, emulator.packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(viewRom.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(viewRom.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		viewRom = open(starFox());
		assertEquals("Launch emulator: SuperEmu", viewRom.tvEmulator.getText().toString());
		viewRom.tvEmulator.performClick();
		assertEquals(launcher, shadowOf(viewRom).getNextStartedActivity().getComponent());
	}

	@Test
	public void ratingSendsTheVoteUpdatesTheBarAndASecondVoteIsRefused() throws Exception {
		ViewRom viewRom = open(game("109", "Super Bomberman", "snes", "Super Nintendo", "puzzle",
				"Puzzle", "12", "45"));
		shadowOf(viewRom).clickMenuItem(R.id.action_rate);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is the 5/5 choice; the vote count goes from the 12 in the extras to 13.
		shadowOf(dialog).clickOnItem(0);
		Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You rated Super Bomberman with 5/5", ShadowToast.getTextOfLatestToast());
		assertEquals(" (3.8/5, 13 votes)", viewRom.tvVotes.getText().toString());

		shadowOf(viewRom).clickMenuItem(R.id.action_rate);
		// A second vote, here item 4, gets the refusal toast and leaves the count at 13.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Service.waitFor(() -> "You already rated this game".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(" (3.8/5, 13 votes)", viewRom.tvVotes.getText().toString());
	}

	@Test
	public void shareAndMoreOpenTheirPagesAndAreOffOffline() throws Exception {
		ViewRom viewRom = open(starFox());
		shadowOf(viewRom).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(viewRom).getNextStartedActivity();
		// The share goes through a chooser, and the share intent itself is the chooser's
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I found Star Fox on Dalvimex"));
		viewRom.btnMoreImages.performClick();
		// The more-images page is an image search, marked by tbm=isch.
		assertTrue(shadowOf(viewRom).getNextStartedActivity().getDataString().contains("tbm=isch"));

		// The menu is built by hand with MenuBuilder so that onPrepareOptionsMenu can be called
		// directly, once with a network and once without.
		MenuBuilder menu = new MenuBuilder(viewRom);
		menu.add(0, R.id.action_share, 0, "share");
		menu.add(0, R.id.action_rate, 0, "rate");
		viewRom.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_share).isEnabled());
		shadowOf((ConnectivityManager) viewRom.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		viewRom.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_share).isEnabled());
		// Without an active network, both share and rate are disabled.
		assertFalse(menu.findItem(R.id.action_rate).isEnabled());
	}

	@Test
	public void everyThirdVisitLoadsAnInterstitialWhenItsFlagAllowsAndTheRectangleFollowsItsFlag()
			throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		Utils.setAds(context, "key_interestitial", true);
		Utils.setAds(context, "key_rectangle", false);
		// VISIT_DETAILS is static and counts openings; resetting it to 0 makes the third open
		// below the first to load an interstitial.
		Constants.VISIT_DETAILS = 0;
		assertNull(interstitial(open(starFox())));
		assertNull(interstitial(open(starFox())));
		ViewRom third = open(starFox());
		assertTrue(interstitial(third).isLoading());
		// The rectangle flag is false, so its AdView isn't loading even on a visit that loads an
		// interstitial.
		assertFalse(((com.google.android.gms.ads.AdView) third.findViewById(R.id.adView)).isLoading());
		Utils.setAds(context, "key_interestitial", false);
		Utils.setAds(context, "key_rectangle", true);
		// Setting the counter to 2 makes the next open a third visit again, so the null
		// interstitial comes from the flag alone.
		Constants.VISIT_DETAILS = 2;
		ViewRom sixth = open(starFox());
		assertNull(interstitial(sixth));
		assertTrue(((com.google.android.gms.ads.AdView) sixth.findViewById(R.id.adView)).isLoading());
	}

	private static InterstitialAd interstitial(ViewRom viewRom) throws Exception {
		// The field is private, so it is read by reflection; null means the visit created no
		// interstitial.
		Field field = ViewRom.class.getDeclaredField("interstitial");
		field.setAccessible(true);
		return (InterstitialAd) field.get(viewRom);
	}
}
