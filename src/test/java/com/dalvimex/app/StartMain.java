/*
 * Runs Main in a Robolectric sandbox against the ROM service replacement and saves a picture of
 * its window. Service.start() sets the server address first, Main goes through its lifecycle, and
 * Service.waitFor() drives the looper until two list files exist. The decor view is then drawn
 * into a bitmap and written out as a PNG.
 */
package com.dalvimex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalvimex.app.activities.Main;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app: starts the ROM service replacement, launches Main pointed
 * at it, lets it load and writes a picture of the screen to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

	@Test
	public void start() throws Exception {
		Service.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Waits for the lists that Main's tabs load from the service.
		Service.waitFor(() -> Utils.getEmulatorsSystemFile().exists() && Utils.getGenreFile().exists());
		View screen = main.getWindow().getDecorView();
		// A zero width or height makes createBitmap throw, so this needs Main laid out; the native
		// graphics mode makes the drawing real.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		FileOutputStream out = new FileOutputStream("target/main.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Main is running; its screen is in target/main.png");
	}
}
