/*
 * A plain HttpURLConnection GET that reads the whole body into memory and decodes it as UTF-8. It
 * blocks until it is done, so callers run it off the main thread.
 */
package com.dalvimex.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * A blocking GET of url. Answers the body, or null when the request fails or the server
	 * answers an error.
	 */
	public static String getResponse(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// 15 seconds each for connecting and for every read. A timeout throws, and so gives
			// null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, and the loop stops on any value that isn't
			// positive.
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
