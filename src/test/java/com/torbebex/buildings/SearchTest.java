/*
 * Robolectric tests of free-text search started from the action bars and the device search key.
 * Robolectric shows no search dialog, so the SearchDialog shadow only records which screen asked
 * for one; deliver then plays the system's part, resolving the searchable activity from manifest
 * meta-data and either passing the query to the current results activity or starting a new one,
 * while submit also waits for the results. A search button or key press must come before deliver,
 * which asserts and clears the recorded screen; the results field carries the latest results
 * controller between these calls within a test.
 */
package com.torbebex.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.FallbackEventHandler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;

import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.activity.waf.WAFINSIDEActivity;

/** J13: free-text search from the action bars and the search key. */
@Config(shadows = SearchTest.SearchDialog.class)
public class SearchTest extends AppTestBase {

	/** Robolectric has no system search dialog: this records the screen that asked for it. */
	@Implements(SearchManager.class)
	public static class SearchDialog extends ShadowSearchManager {
		/**
		 * Set by startSearch and cleared by deliver, so each delivered query needs a fresh request
		 * for the dialog.
		 */
		static ComponentName openedFor;

		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			// A global search records null, which deliver's first assertion rejects.
			openedFor = globalSearch ? null : launchActivity;
		}
	}

	private ActivityController<? extends Activity> results;

	@Test
	public void searchFromTabsListsMatchesAndOpensOne() throws Exception {
		deviceAt(51.5, -0.12);
		MainActivity main = launchToMain();
		tapSearch(main);
		SearchActivity search = submit(main, "london");
		assertEquals("\"london\"", text(search, R.id.search_string));
		assertEquals(Arrays.asList("Thames Light Gallery", "Clerkenwell Housing Court", "Canary Wharf Pavilion",
				"Hackney Timber School"), titles(search));
		assertEquals("all on one page: no 'load more'", 0, search.getListView().getFooterViewsCount());

		// Position 2 of the four London rows is Canary Wharf Pavilion, whose profile is started
		// with building_id 3.
		shadowOf(search.getListView()).performItemClick(2);
		Intent profile = nextStarted(search);
		assertEquals(BuildingProfileActivityV2.class.getName(), profile.getComponent().getClassName());
		// The default 0 makes a missing extra fail rather than pass.
		assertEquals(3, profile.getIntExtra("building_id", 0));

		// back from the profile after the device location was turned off: the rows still show
		results.pause();
		LocationManager lm = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(p, false);
			shadowOf(lm).setLastKnownLocation(p, null);
		}
		results.resume();
		assertEquals(4, titles(search).size());
	}

	@Test
	public void laterSearchesFromResultsReplaceThem() throws Exception {
		deviceAt(51.5, -0.12);
		MainActivity main = launchToMain();
		tapSearch(main);
		SearchActivity search = submit(main, "london");

		// Searching from the results screen: deliver finds the results activity is itself the
		// target and, when its launch mode is not standard, hands the new query to the same
		// activity through newIntent.
		tapSearch(search);
		search = submit(search, "barcelona");
		assertEquals("\"barcelona\"", text(search, R.id.search_string));
		assertEquals(Arrays.asList("Sagrera Library", "Poblenou Media Hub", "Montjuic Sports Hall"), titles(search));

		pressSearchKey(search);
		search = submit(search, "gherkin");
		assertEquals("\"gherkin\"", text(search, R.id.search_string));
		// A query matching nothing gives an empty list with no error alert.
		assertEquals(0, titles(search).size());
		assertFalse("no error", latestAlert().isShowing());
		managedCursorsOpen(search);
	}

	@Test
	public void queryMatchingNothingFromWafEntriesShowsEmptyList() throws Exception {
		deviceAt(41.4, 2.19);
		launchToMain();
		// The hub is launched directly with theme index 0 rather than through the tabs.
		Activity hub = launch(intent(WAFINSIDEActivity.class).putExtra("ThemeIndex", 0));
		tapText(hub, R.string.hub_entries);
		Activity entries = follow(hub);
		click(entries, R.id.action_bar_search);
		SearchActivity search = submit(entries, "gherkin");
		assertEquals(0, titles(search).size());
		assertEquals(0, search.getListView().getFooterViewsCount());
		assertFalse("no error", latestAlert().isShowing());
	}

	@Test
	public void leavingBeforeTheFirstFixStopsLocating() throws Exception {
		// No device position is set, so the search has to ask for one.
		MainActivity main = launchToMain();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(p, true); // location on, no fix yet
		}
		tapSearch(main);
		// Only delivered, not submitted: the results are not waited for, so the search is still
		// waiting for a position.
		deliver(main, "london");
		assertEquals("waiting for a fix", 1, locationRequests(lm));

		// Destroying the results activity must withdraw its location request.
		results.pause().stop().destroy(); // back before the fix came
		assertEquals(0, locationRequests(lm));
	}

	private static int locationRequests(LocationManager lm) {
		int n = 0;
		// Sums the pending requests over every provider the manager knows.
		for (String p : lm.getAllProviders()) {
			n += shadowOf(lm).getLocationRequests(p).size();
		}
		return n;
	}

	/** Taps the action bar's search button. */
	private static void tapSearch(Activity a) {
		tapText(a, R.string.btn_search);
	}

	private static void tapText(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text),
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Exactly one view may match the text or content description, so an ambiguous tap fails.
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	/**
	 * Presses the device's search key: the screen gets the key first, then, as the window does with
	 * keys the screen leaves, the device's fallback key handling (which Robolectric's window does not
	 * run on its own, nor give its view).
	 */
	private static void pressSearchKey(Activity a) {
		View decor = a.getWindow().getDecorView();
		// The handler is read from a private field of the view root by reflection.
		FallbackEventHandler fallback = ReflectionHelpers.getField(decor.getViewRootImpl(), "mFallbackEventHandler");
		fallback.setView(decor);
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_SEARCH);
			// Each of the down and up events reaches the fallback handler only when the screen's
			// view tree did not consume it.
			if (!decor.dispatchKeyEvent(key)) {
				fallback.dispatchKeyEvent(key);
			}
		}
	}

	/**
	 * The user types the query into the search dialog the screen opened, and the system delivers
	 * ACTION_SEARCH to the searchable activity the manifest names for that screen (its own searchable
	 * meta-data, else its or the application's default_searchable, which must name an activity with
	 * an ACTION_SEARCH filter and searchable meta-data); then the results arrive.
	 */
	private SearchActivity submit(Activity from, String query) throws Exception {
		SearchActivity search = deliver(from, query);
		waitFor("the results", () -> search.getListAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		return search;
	}

	/** The query delivered as submit does it, before the results arrive. */
	private SearchActivity deliver(Activity from, String query) throws Exception {
		assertEquals("search dialog opened", from.getComponentName(), SearchDialog.openedFor);
		SearchDialog.openedFor = null;
		PackageManager pm = from.getPackageManager();
		String pkg = from.getPackageName(), key = "android.app.default_searchable";
		List<String> searchables = new ArrayList<String>();
		// Collects every activity in the app that has an ACTION_SEARCH filter and a non-zero
		// searchable resource in its meta-data.
		for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(pkg),
				PackageManager.GET_META_DATA)) {
			if (r.activityInfo.metaData != null && r.activityInfo.metaData.getInt("android.app.searchable") != 0) {
				searchables.add(r.activityInfo.name);
			}
		}
		String target = from.getComponentName().getClassName();
		// A screen that is not itself searchable names its target through default_searchable,
		// taken from its own meta-data first and from the application's otherwise.
		if (!searchables.contains(target)) {
			Bundle md = pm.getActivityInfo(from.getComponentName(), PackageManager.GET_META_DATA).metaData;
			String ref = md != null && md.getString(key) != null ? md.getString(key)
					: pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData.getString(key);
			// A name starting with a dot is relative to the package; ".SearchActivity" becomes the
			// package name followed by ".SearchActivity".
			target = ref.startsWith(".") ? pkg + ref : ref;
		}
		assertTrue("searchable " + target, searchables.contains(target));
		Intent i = new Intent(Intent.ACTION_SEARCH).setClassName(pkg, target).putExtra(SearchManager.QUERY, query)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// An open results activity of the target class that is not launched in standard mode gets
		// the query through newIntent on the kept controller; every other case builds and sets up
		// a new activity and replaces the kept controller.
		if (pm.getActivityInfo(i.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE
				&& from.getClass().getName().equals(target)) {
			results.newIntent(i);
		} else {
			results = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), i).setup();
		}
		// The target must be a SearchActivity, or this cast fails.
		return (SearchActivity) results.get();
	}

	/** The titles of the rows as the list shows them. */
	private static List<String> titles(SearchActivity s) {
		ListAdapter adapter = s.getListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen count as well.
			View row = adapter.getView(i, null, s.getListView());
			titles.add(((TextView) row.findViewById(R.id.buildingTitle)).getText().toString());
		}
		return titles;
	}
}
