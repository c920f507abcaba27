/*
 * Holds a process-wide visit counter, and rewrites service addresses to point at a server named by
 * a system property.
 */
package com.dalvimex.utils;

public class Constants {

	/**
	 * Detail screens opened since the app started; ViewRom may show an interstitial on every
	 * third.
	 */
	public static int VISIT_DETAILS = 0;

	/**
	 * The system property that points every service address at another server, for example
	 * "http://127.0.0.1:8080". Unset, the addresses stay as written.
	 */
	public static final String SERVER_PROPERTY = "dalvimex.server";

	/**
	 * The address with its scheme and host taken from the server setting; its path and query
	 * stay.
	 */
	public static String getServerUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0)
			return url;
		// path is the first '/' after the host. For a url ending in /roms.php?x=1, the server
		// value, with its trailing slashes removed, replaces everything before that. A url with no
		// path gives the server alone.
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
	}
}
