package com.dalvimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import com.dalvimex.app.activities.Main;
import com.dalvimex.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import romservice.RomService;

/**
 * Starts the ROM service replacement from stubs/ once and points the app at it, and waits for the
 * app's network callbacks.
 */
public class Service {
	private static RomService service;

	public static synchronized void start() throws Exception {
		if (service == null)
			service = RomService.start(0, RomService.DATA_FILE);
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
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dalvimex.app", 0).edit()
				.putBoolean("tutorial_done", true).commit();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> true);
		return main;
	}

	/**
	 * Runs the main looper while the requests a step started come and go.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper until the condition holds, for 10 seconds at most.
	 */
	public static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
