/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker of the Google Analytics
 * Android SDK v1 (libGoogleAnalytics.jar), which no registry serves. It sends nothing: it logs
 * what it is given, and dispatch logs how many hits were tracked since the last dispatch.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance = null;

	private String accountId = null;
	private int pendingHits = 0;

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
		pendingHits = 0;
		Log.d(TAG, "startNewSession " + accountId);
	}

	public synchronized void stopSession() {
		Log.d(TAG, "stopSession " + accountId);
		accountId = null;
	}

	public synchronized void trackPageView(String pageUrl) {
		pendingHits++;
		Log.d(TAG, "trackPageView " + pageUrl);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pendingHits++;
		Log.d(TAG, "trackEvent " + category + " / " + action + " / " + label + " / " + value);
	}

	/**
	 * @return false when no session is started, true otherwise
	 */
	public synchronized boolean dispatch() {
		Log.d(TAG, "dispatch " + pendingHits + " hits for " + accountId);
		if (accountId == null)
			return false;
		// Hits are only counted here; the SDK keeps them in a local database until dispatch sends
		// them.
		pendingHits = 0;
		return true;
	}
}
