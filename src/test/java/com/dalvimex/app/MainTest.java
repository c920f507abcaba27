/*
 * Robolectric tests of the main screen, driven through the Service helpers: the tab layout and its
 * sync with the pager, the ad flags, the first-launch tutorial and the rate prompt. Every test
 * begins with Service.start(). Several tests read or write the same preferences files the app
 * uses, so they depend on the file names and keys in RateThisApp, TutorialFragment and Utils.
 */
package com.dalvimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.dalvimex.app.activities.Main;
import com.dalvimex.app.activities.TutorialActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The application Robolectric creates for the test; it owns the same preferences files the app
	 * reads and writes.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Service.start();
	}

	@Test
	public void mainStartsWithThreeTabsAndGamesSelected() throws Exception {
		ActionBar bar = Service.startMain().getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Emulators", bar.getTabAt(0).getText());
		assertEquals("Games", bar.getTabAt(1).getText());
		assertEquals("Favorites", bar.getTabAt(2).getText());
		// Index 1 is Games, the middle tab, which is selected at start.
		assertEquals(1, bar.getSelectedNavigationIndex());
	}

	@Test
	public void tabsAndSwipesStayInStepAndTheTabInUseComesBack() throws Exception {
		ActivityController<Main> controller = Service.mainController();
		ActionBar bar = controller.get().getSupportActionBar();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		bar.selectTab(bar.getTabAt(0));
		assertEquals(0, pager.getCurrentItem());
		// Swiping the pager must move the tab selection too, the reverse of the tab-to-pager check
		// above.
		pager.setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());
		// Only pause and stop run before a new Main is built, yet it opens on tab 2, so the chosen
		// tab outlives the activity instance.
		controller.pause().stop();
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(2, again.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void theAdFlagsComeFromTheServiceAndTheBottomAdLoadsWhenItsFlagIsOn() throws Exception {
		Main main = Service.startMain();
		// The flags are checked only once the bottom AdView is loading.
		Service.waitFor(() -> ((AdView) main.findViewById(R.id.adView)).isLoading());
		// Each default is the opposite of the expected value, so a key the app never stored fails
		// the check.
		assertTrue(Utils.isAds(context, "key_bottom", false));
		assertTrue(Utils.isAds(context, "key_interestitial", false));
		assertFalse(Utils.isAds(context, "key_rectangle", true));
	}

	@Test
	public void theTutorialOpensOnTheFirstLaunchOnlyUntilItsLastPageIsDone() throws Exception {
		// tutorial_done isn't stored yet, so the first Main must start TutorialActivity.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(TutorialActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
		TutorialActivity tutorial = controller.get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		// The indicator's first child holds one icon per page.
		ViewGroup icons = (ViewGroup) ((ViewGroup) tutorial.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals(3, icons.getChildCount());
		assertTrue(icons.getChildAt(0).isSelected());
		pager.setCurrentItem(2);
		// The third page may not exist until the pager reaches it, so the test waits for both its
		// view and its selected icon.
		Service.waitFor(() -> icons.getChildAt(2).isSelected() && lastPage(controller.get()) != null);
		// Turning the device creates the tutorial and its pages again.
		tutorial = controller.recreate().get();
		// controller.get() now returns the new instance, and its last page has to be rebuilt from
		// the saved arguments.
		Service.waitFor(() -> lastPage(controller.get()) != null);
		View done = lastPage(tutorial).findViewById(R.id.btnDone);
		// Page index 2 shows step "3", read back from the arguments after the recreation.
		assertEquals("3", ((TextView) lastPage(tutorial).findViewById(R.id.tvStep)).getText().toString());
		assertEquals(View.VISIBLE, done.getVisibility());
		// The click stores tutorial_done and finishes the tutorial, so the next Main starts
		// nothing.
		done.performClick();
		assertTrue(tutorial.isFinishing());
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static View lastPage(TutorialActivity tutorial) {
		Fragment page = tutorial.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		return page == null ? null : page.getView();
	}

	private AlertDialog launchWith(int launches) throws Exception {
		// The stored count plus a first launch eight days back. Only the count decides: 8 shows
		// nothing and 9 shows the prompt, which means Main counts its own launch first, and 9 + 1
		// reaches LAUNCH_TIMES 10.
		context.getSharedPreferences("RateThisApp", 0).edit().putInt("rta_launch_times", launches)
				.putLong("rta_install_date", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
		// Cleared first, so getLatestAlertDialog returns null unless this start showed a dialog.
		ShadowAlertDialog.reset();
		Service.startMain();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// The click alone doesn't assert that the dialog closed, so the test waits for it.
		Service.waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void theRatePromptComesAfterEnoughLaunchesAndDaysUntilTheUserRatesOrSaysNo() throws Exception {
		assertNull(launchWith(8));
		// Later resets the count to 0 and the time to now.
		click(launchWith(9), AlertDialog.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		// This start counts 1 launch on day 0, below both thresholds, so no dialog appears.
		Service.startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		click(launchWith(9), AlertDialog.BUTTON_NEGATIVE);
		// After Never, the opt-out flag outweighs 20 launches.
		assertNull(launchWith(20));

		// Clearing drops the opt-out, so the rating button can be tested from scratch.
		context.getSharedPreferences("RateThisApp", 0).edit().clear().commit();
		click(launchWith(9), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The market-scheme intent is the one recorded, so the web fallback never ran.
		assertEquals("market://details?id=com.dalvimex.app", store.getDataString());
		// Rating also sets the opt-out, so the prompt doesn't return.
		assertNull(launchWith(20));
	}
}
