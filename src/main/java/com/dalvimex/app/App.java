/*
 * Holds Google Analytics trackers in a map on the Application, so every screen asking for the same
 * TrackerName gets the same Tracker for as long as the process lives.
 */
package com.dalvimex.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class App extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * One tracker per name, made on first use and kept.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// The method is synchronized, so two threads can't both find the key missing and each
		// create a tracker.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this)
					.newTracker(getString(R.string.ga_tracking_id)));
		}
		return mTrackers.get(trackerId);
	}
}
