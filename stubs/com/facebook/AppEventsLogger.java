// Stand-in for the social network's app-events logger, which measures installs for its ads: it
// logs and sends nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
