/*
 * Wraps one shared Google Analytics tracker behind a lazily created singleton. Session, page view,
 * event and dispatch calls pass straight to the tracker. Any exception is printed and never
 * rethrown, so a tracking failure does not stop the caller. A helper also pulls the last path
 * segment from a URL.
 */
package com.torbebex.buildings.manager;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsTrackerManager {
	private static AnalyticsTrackerManager instance = null;
	private GoogleAnalyticsTracker tracker;

	public AnalyticsTrackerManager() {
		tracker = GoogleAnalyticsTracker.getInstance();
	}

	public static synchronized AnalyticsTrackerManager getInstance() {
		if (instance == null)
			instance = new AnalyticsTrackerManager();

		return instance;
	}

	public void startSession(Context ctx) {
		try {
			tracker.startNewSession("UA-XXXXXXX-X", ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSession() {
		try {
			tracker.stopSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackPageView(String page) {
		try {
			tracker.trackPageView(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackEvent(String aCategory, String aAction, String aLabel, int aValue) {
		try {
			tracker.trackEvent(aCategory, aAction, aLabel, aValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when dispatch throws, so false covers both the tracker's own answer and a
	 * failure.
	 */
	public boolean dispatch() {
		boolean result = false;
		try {
			result = tracker.dispatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * For "a/b/c" the text after the last slash is "c". For "a/b/" that text is empty, so the
	 * split fallback gives "b".
	 */
	public String getLastURLSegment(String url) {
		String text = url.substring(url.lastIndexOf("/") + 1);
		if (text.length() <= 0) {
			// split drops the trailing empty part, so the last part is the segment before the slash
			String[] parts = url.split("/");
			text = parts[parts.length - 1];
		}

		return text;
	}
}
