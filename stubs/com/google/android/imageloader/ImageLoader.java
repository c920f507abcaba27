// Replacement for the image loading library: loads an image url off the main thread, decodes it,
// sets it on the view and calls back on the main thread.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Loads url into view. An empty or bad url, an HTTP error or data that is no image calls
	 * onImageError instead.
	 */
	public void bind(final ImageView view, final String url, final Callback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					bitmap = load(url);
				} catch (Throwable e) {
					error = e;
				}
				final Bitmap result = bitmap;
				final Throwable failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							callback.onImageError(view, url, failure);
						} else {
							view.setImageBitmap(result);
							callback.onImageLoaded(view, url);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap == null)
				throw new IOException("No image at " + url);
			return bitmap;
		} finally {
			connection.disconnect();
		}
	}
}
