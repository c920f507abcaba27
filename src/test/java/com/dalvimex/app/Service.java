/*
 * Starts the ROM service replacement once, keeps it in a static field and writes its address into
 * the system property the app takes its server from; it then builds Main through Robolectric and
 * drives the main looper until a condition holds. start() must run before any activity is built,
 * since the address is set there, and mainController() calls it itself. The other tests use
 * waitFor() as their shared poll loop for whatever happens on background threads or in delayed
 * looper tasks.
 */
package com.dalvimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.time.Duration;

import com.dalvimex.app.activities.Main;
import com.dalvimex.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import romservice.RomService;

/**
 * Starts the ROM service replacement from stubs/ once and points the app at it, and waits for what
 * the app shows.
 */
public class Service {
	/**
	 * Shared by every caller for the life of the class; start() fills it on the first call, and
	 * nothing in this class stops it.
	 */
	private static RomService service;

	public static synchronized void start() throws Exception {
		if (service == null)
			service = RomService.start(0, RomService.DATA_FILE);
		// Set on every call, not only the first, so a test that pointed the property at a failing
		// path gets the working address back from its next start().
		System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:" + service.getPort());
	}

	/**
	 * Main as the launcher starts it, pointed at the service, with the tutorial already seen.
	 */
	public static Main startMain() throws Exception {
		return mainController().get();
	}

	public static ActivityController<Main> mainController() throws Exception {
		start();
		Main.screen = null;
		// commit() writes synchronously, so the flag is stored before Main is created and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dalvimex.app", 0).edit()
				.putBoolean("tutorial_done", true).commit();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> tab(main.get(), 2) != null && tab(main.get(), 2).getView() != null);
		return main;
	}

	/**
	 * The fragment of one of Main's tabs: 0 Emulators, 1 Games, 2 Favorites.
	 */
	public static Fragment tab(Main main, int position) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/**
	 * Whether the no-internet warning is the dialog on show.
	 */
	public static boolean warned() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage())
				.equals(RuntimeEnvironment.getApplication().getString(R.string.no_internet));
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper, its clock in step with the time waited, until the condition holds,
	 * for 20 seconds at most.
	 */
	public static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			// Each round advances the looper clock by 50 ms and runs the tasks that fall due, then
			// sleeps 50 ms of real time so background threads can progress; 400 rounds make the 20
			// seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.holds())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
