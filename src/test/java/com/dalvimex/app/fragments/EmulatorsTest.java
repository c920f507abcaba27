/*
 * Tests the emulators tab (tab 0 of Main's pager) under Robolectric, using the Service and Utils
 * test helpers. Each test starts Main, takes the tab as Emulators and drives its system spinner
 * and list view. It then checks the spinner entries, the row texts, the emulators cache file and
 * the intent that a row tap starts. The spinner and the list get their adapters after the calls
 * that cause them return, so every step waits for the adapter to appear or change before it reads
 * anything.
 */
package com.dalvimex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvimex.app.R;
import com.dalvimex.app.Service;
import com.dalvimex.app.Utils;
import com.dalvimex.app.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Emulators tab as Main's pager holds it, against the ROM service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorsTest {
	/**
	 * Set by start(); a second start() replaces both, so later reads see the new Main and tab.
	 */
	Main main;
	Emulators emulators;

	/** Starts Main and waits for the tab's spinner of systems. */
	private void start() throws Exception {
		// Each call builds a new Main. The second call in the first test therefore reads whatever
		// the first run left in the cache file.
		main = Service.startMain();
		emulators = (Emulators) Service.tab(main, 0);
		// Waits only for the spinner, because the list has no adapter until a system is picked
		// (picking position 0 sets it back to null).
		Service.waitFor(() -> emulators.spnSystem.getAdapter() != null);
	}

	/** Picks a system and waits for the list that it shows. */
	private void pick(int position) throws Exception {
		// Compares by identity with the adapter shown before the pick, so a change from null to a
		// list, or from a list to null, both end the wait; a pick that leaves the same adapter
		// object never does.
		ListAdapter before = emulators.listView.getAdapter();
		emulators.spnSystem.setSelection(position);
		Service.waitFor(() -> emulators.listView.getAdapter() != before);
	}

	/**
	 * Joins every spinner entry with a trailing '|'; entries "A" and "B" give "A|B|". Position 0
	 * is the "..." entry, so real systems start at 1.
	 */
	private String systems() {
		Adapter a = emulators.spnSystem.getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			s.append(a.getItem(i)).append('|');
		return s.toString();
	}

	/**
	 * Builds a fresh row view (convertView null) and reads the TextView with the given id; an id
	 * that is not a TextView fails the cast.
	 */
	private String row(int position, int id) {
		return ((TextView) emulators.listView.getAdapter().getView(position, null, emulators.listView)
				.findViewById(id)).getText().toString();
	}

	@Test
	public void theSystemsComeFromTheCacheOrAssetAndTheServicesAnswerIsSavedForNextTime() throws Exception {
		start();
		// On this first start there is no cache file yet, so these three systems are what the tab
		// shows; the wait below passes only once the service's answer has been written to the
		// file.
		assertEquals("...|Super Nintendo|Sega Genesis|Game Boy Advance|", systems());
		Service.waitFor(() -> Utils.getEmulatorsSystemFile().exists());
		// Puts a one-system answer into the cache, so the next start can only show "Nintendo 64"
		// if the spinner is read from that file.
		Utils.saveFile("<emulators><emulator><system>Nintendo 64</system></emulator></emulators>",
				Utils.getEmulatorsSystemFile());
		start();
		assertEquals("...|Nintendo 64|", systems());
		pick(1);
		// The only row for a system with no emulators is this placeholder.
		assertEquals("No emulators found", row(0, R.id.tvName));
		emulators.listView.performItemClick(null, 0, 0);
		// Tapping the placeholder must start no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theSystemsAskedForAsTheScreenClosesAreStillCached() throws Exception {
		ActivityController<Main> controller = Service.mainController();
		Service.waitFor(() -> Utils.getEmulatorsSystemFile().exists());
		// Deletes the file the first load wrote, so the final wait can only pass on a file written
		// by the requests made afterwards.
		Utils.getEmulatorsSystemFile().delete();
		// Tab 0's view is dropped two pages away and built again on the way back.
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(0, false);
		// The screen is torn down straight after the tab is rebuilt; the wait below shows that the
		// answer is still written to the cache after destroy.
		controller.pause().stop().destroy();
		Service.waitFor(() -> Utils.getEmulatorsSystemFile().exists());
	}

	@Test
	public void aSystemListsItsEmulatorsWithCostAndRatingAndATapLaunchesOrOpensThem() throws Exception {
		// Registers an installed package that has a MAIN/LAUNCHER activity in Robolectric's
		// package manager. This happens after start() but before pick(1), so the list built on the
		// pick already sees the package.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "org.dalvimex.emu.superemudeluxe";
		ComponentName launcher = new ComponentName(installed.packageName, installed.packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		start();
		shadowOf(main.getPackageManager()).installPackage(installed);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		pick(1);
		// System 1 has two emulators: the first is not installed and the second matches the
		// package registered above.
		assertEquals(2, emulators.listView.getAdapter().getCount());
		assertEquals("SuperEmu", row(0, R.id.tvName));
		assertEquals("Free", row(0, R.id.tvCost));
		assertEquals(4.3f, ((RatingBar) emulators.listView.getAdapter().getView(0, null, emulators.listView)
				.findViewById(R.id.rbRating)).getRating(), 0.01f);
		assertEquals("Installed", row(1, R.id.tvInstalled));
		// A tap on the row that is not installed opens that emulator's store URL as the intent
		// data.
		emulators.listView.performItemClick(null, 0, 0);
		assertEquals("http://store.example/apps/superemu", shadowOf(main).getNextStartedActivity().getDataString());
		emulators.listView.performItemClick(null, 1, 1);
		// A tap on the installed row starts its launcher component instead.
		assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());

		pick(3);
		assertEquals("Paid", row(0, R.id.tvCost));
		// Going back to the "..." entry removes the list's adapter rather than showing an empty
		// one.
		pick(0);
		assertNull(emulators.listView.getAdapter());
	}
}
