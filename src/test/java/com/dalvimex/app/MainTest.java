package com.dalvimex.app;

import static org.junit.Assert.assertEquals;

import com.actionbarsherlock.app.ActionBar;
import com.dalvimex.app.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void mainStartsWithThreeTabsAndGamesSelected() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = controller.get().getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Emulators", bar.getTabAt(0).getText());
		assertEquals("Games", bar.getTabAt(1).getText());
		assertEquals("Favorites", bar.getTabAt(2).getText());
		assertEquals(1, bar.getSelectedNavigationIndex());
	}
}
