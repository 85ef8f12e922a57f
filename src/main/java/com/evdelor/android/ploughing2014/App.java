package com.evdelor.android.ploughing2014;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class App extends Application {

	/**
	 * The news server's address. Every address fetched from that server is built from it, so a
	 * run or a test can point the app at another server.
	 */
	public static String newsServer = "https://www.agrinews.example";

	private Tracker mTracker;

	/** The tracker is created once and shared by every screen. */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(getString(R.string.tracking_id));
		}
		return mTracker;
	}
}
