package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics library (not served by the registry): it hands out trackers that
 * send nothing anywhere.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
