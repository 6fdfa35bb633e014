/*
 * Robolectric tests of the Favourites tab and of the favourite boxes in the building lists,
 * checked against ReplacementServer's stored favourites. Each test launches MainActivity, takes
 * tab activities from it and drives their pause, resume and destroy through one shared
 * Instrumentation, so a list reloads only when a test resumes it. When the app asks a guest to log
 * in, answerLogin finds that request among the started activities, pauses the asking screen,
 * optionally logs in, and hands the result back; the caller must then resume the asker itself. box
 * and column read freshly built rows from an adapter, visibleBox the row on screen.
 */
package com.torbebex.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.browse.BuildingsTabActivity;
import com.torbebex.buildings.activity.nearby.NearbyTabActivity;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.waf.WAFINSIDEActivity;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.replacement.ReplacementServer;

/** J11 the Favourites tab and J12 adding or removing a favourite from the lists. */
public class FavouritesTest extends AppTestBase {

	/**
	 * Tab activities come from tab(...) rather than from an ActivityController, so their lifecycle
	 * calls are made directly through this one instance, shared by every test and by answerLogin.
	 */
	private static final Instrumentation LIFECYCLE = new Instrumentation();

	@Test
	public void theTabAsksAGuestToLogInThenListsTheirFavourites() {
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		shown(tab(main, "buildings")); // the first tab shown learns where the device is
		CollectionTabActivity favourites = (CollectionTabActivity) tab(main, "collection");
		// A guest opening the tab starts a login for a result; answering it with a login returns
		// RESULT_OK.
		answerLogin(favourites, true);
		// answerLogin left the tab paused; this resume is what makes it fetch the list again, now
		// under the logged-in session.
		LIFECYCLE.callActivityOnResume(favourites);
		shown(favourites);
		assertEquals(Arrays.asList("Sagrera Library"), column(favourites, R.id.buildingTitle));
		assertEquals("705.29mi", column(favourites, R.id.buildingDistance).get(0)); // from the device, not from 0,0
	}

	@Test
	public void aGuestTickingAFavouriteLogsInFirstAndTheTabListsIt() {
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		CollectionTabActivity favourites = (CollectionTabActivity) tab(main, "collection");
		// Cancelling the tab's login sends the user to the Nearby tab, as the next line checks.
		answerLogin(favourites, false);
		assertEquals("nearby", main.getTabHost().getCurrentTabTag());
		ListActivity nearby = (ListActivity) tab(main, "nearby");
		deviceAt(51.5074, -0.1278);
		shown(nearby);

		// The box is clicked on the row actually on screen; for a guest this starts another login.
		visibleBox(nearby, 1).performClick(); // Thames Light Gallery
		answerLogin(nearby, false);
		LIFECYCLE.callActivityOnResume(nearby);
		idle(Duration.ofMillis(100)); // the list lays out its rows again
		// The cancelled login must leave both the redrawn row and the server without the
		// favourite.
		assertFalse("a cancelled login leaves the box ticked", visibleBox(nearby, 1).isChecked());
		assertFalse(ReplacementServer.isFavourite("alice", 1));

		visibleBox(nearby, 1).performClick();
		answerLogin(nearby, true);
		LIFECYCLE.callActivityOnResume(nearby);
		// The second try logs in, so the click reaches the server; the row may be null while the
		// list reloads its page, hence the null check before reading it.
		waitFor("the favourite on the server", () -> ReplacementServer.isFavourite("alice", 1));
		waitFor("the row to show it", () -> visibleBox(nearby, 1) != null && visibleBox(nearby, 1).isChecked());

		LIFECYCLE.callActivityOnPause(nearby); // back to the Favourites tab
		LIFECYCLE.callActivityOnResume(favourites);
		shown(favourites);
		assertEquals(Arrays.asList("Sagrera Library", "Thames Light Gallery"), column(favourites, R.id.buildingTitle));
	}

	@Test
	public void aFavouriteChangedInOneListShowsInEveryList() {
		// Credentials stored under TorbeBexPrefs before launch make the app start logged in, so no
		// login screen is asked for in this test.
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		deviceAt(41.3870, 2.1701);
		MainActivity main = launchToMain();
		BuildingsTabActivity browse = (BuildingsTabActivity) tab(main, "buildings");
		deviceAt(41.3870, 2.1701);
		shown(browse);
		ListActivity nearby = (ListActivity) tab(main, "nearby");
		deviceAt(41.3870, 2.1701);
		shown(nearby);
		// The Favourites tab is shown once and then paused, so it stays as it is until the test
		// resumes it to check its rows.
		CollectionTabActivity favourites = shown((CollectionTabActivity) tab(main, "collection"));
		LIFECYCLE.callActivityOnPause(favourites);
		browse.onWAFButtonClick(null);
		WAFINSIDEActivity hub = (WAFINSIDEActivity) follow(browse);
		hub.onEntriesClick(null);
		ListActivity waf = shown((ListActivity) follow(hub));
		// The search list is started directly with an ACTION_SEARCH intent carrying the query, as
		// the system would deliver it.
		ListActivity search = shown((ListActivity) launch(new Intent(Intent.ACTION_SEARCH)
				.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchManager.QUERY, "Barcelona")));
		List<ListActivity> lists = Arrays.asList(browse, nearby, waf, search);
		// Building 5 starts ticked in all four lists; the simple class name in each message tells
		// which list failed.
		for (ListActivity list : lists) {
			assertTrue(list.getClass().getSimpleName(), box(list, 5).isChecked());
		}

		box(search, 5).performClick(); // Sagrera Library, alice's only favourite, off
		// Waits until the server no longer holds the favourite and the progress alert has closed;
		// then every list, not only the one clicked, must show the box cleared.
		waitFor("the removal", () -> !ReplacementServer.isFavourite("alice", 5) && !latestAlert().isShowing());
		for (ListActivity list : lists) {
			assertFalse(list.getClass().getSimpleName(), box(list, 5).isChecked());
		}
		LIFECYCLE.callActivityOnResume(favourites);
		waitFor("the empty Favourites tab", () -> favourites.getListAdapter().getCount() == 0);
		LIFECYCLE.callActivityOnPause(favourites);

		box(waf, 1).performClick(); // Thames Light Gallery on
		waitFor("the addition", () -> ReplacementServer.isFavourite("alice", 1) && !latestAlert().isShowing());
		// The search list is left out because box throws for a building with no row, and building
		// 1 is not among the Barcelona results.
		for (ListActivity list : Arrays.asList(browse, nearby, waf)) {
			assertTrue(list.getClass().getSimpleName(), box(list, 1).isChecked());
		}
		LIFECYCLE.callActivityOnResume(favourites);
		waitFor("Favourites tab", () -> column(favourites, R.id.buildingTitle).equals(Arrays.asList("Thames Light Gallery")));
	}

	@Test
	public void theProfileBoxAsksAGuestToLogInAndTheListFollows() {
		deviceAt(51.5074, -0.1278);
		ListActivity nearby = (ListActivity) tab(launchToMain(), "nearby");
		deviceAt(51.5074, -0.1278);
		shown(nearby);
		shadowOf(nearby.getListView()).performItemClick(0); // Thames Light Gallery
		ListActivity profile = shown((ListActivity) follow(nearby));
		// (the header row is bound, its box with it, once the building's record has come)
		waitFor("the profile's record", () -> profile.getListView().getChildCount() > 0
				&& ((TextView) profile.getListView().getChildAt(0).findViewById(R.id.building_profile_title)).length() > 0);

		((CheckBox) profile.getListView().getChildAt(0).findViewById(R.id.building_profile_Collections)).performClick();
		// The profile's box is also guarded by a login for a guest; logging in lets the click
		// through to the server.
		answerLogin(profile, true);
		LIFECYCLE.callActivityOnResume(profile);
		waitFor("the favourite on the server", () -> ReplacementServer.isFavourite("alice", 1));
		// The row is rebuilt from the adapter so the check sees the current data rather than the
		// header drawn earlier.
		waitFor("the profile to show it", () -> ((CheckBox) profile.getListAdapter().getView(0, null, profile.getListView())
				.findViewById(R.id.building_profile_Collections)).isChecked());
		// The Nearby list, not resumed since, must pick up the change as well.
		waitFor("the list to show it", () -> box(nearby, 1).isChecked());
	}

	@Test
	public void closedListsNoLongerObserveFavourites() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		CollectionTabActivity favourites = shown((CollectionTabActivity) tab(main, "collection"));
		ListActivity nearby = (ListActivity) tab(main, "nearby");
		deviceAt(51.5074, -0.1278);
		shown(nearby);
		box(nearby, 1).performClick(); // Thames Light Gallery on
		waitFor("the addition", () -> ReplacementServer.isFavourite("alice", 1) && !latestAlert().isShowing());
		box(nearby, 1).performClick(); // and off again
		waitFor("the removal", () -> !ReplacementServer.isFavourite("alice", 1) && !latestAlert().isShowing());

		for (Activity tab : Arrays.asList(nearby, favourites)) { // the tabs close
			LIFECYCLE.callActivityOnPause(tab);
			LIFECYCLE.callActivityOnDestroy(tab);
		}
		// Any favourites observer whose class name starts with one of the two activity class
		// names, which also covers their inner and anonymous classes, means a destroyed tab is
		// still registered.
		for (ContentObserver o : shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(FavouritesURI.CONTENT_URI)) {
			assertFalse(o.getClass().getName(), o.getClass().getName().startsWith(NearbyTabActivity.class.getName())
					|| o.getClass().getName().startsWith(CollectionTabActivity.class.getName()));
		}
	}

	/** Answers the login screen the app opened, logging in as alice or going back. */
	private static void answerLogin(Activity asker, boolean logIn) {
		Intent login;
		// Loops past other activities started for a result until the login screen's intent is
		// found.
		do { // (screens the test followed by their plain start are in the same queue)
			login = shadowOf(asker).getNextStartedActivityForResult().intent;
		} while (!LoginActivity.class.getName().equals(login.getComponent().getClassName()));
		// The login screen covers the asker, so the asker is paused here; callers resume it after
		// the result.
		LIFECYCLE.callActivityOnPause(asker);
		if (logIn) {
			LoginActivity screen = (LoginActivity) launch(login);
			((EditText) screen.findViewById(R.id.login_username)).setText("alice");
			((EditText) screen.findViewById(R.id.login_password)).setText("secret1");
			screen.onLoginClick(null);
			// A successful login finishes the login screen; waiting for that makes sure the login
			// completed before the result is sent back.
			waitFor("the login", screen::isFinishing);
		}
		// The result goes back under the intent that was found, RESULT_OK after logging in and
		// RESULT_CANCELED when the screen was simply left.
		shadowOf(asker).receiveResult(login, logIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	/**
	 * Waits until the list has an adapter with at least one row; the argument must be a
	 * ListActivity despite its wider type, and returning it lets a cast expression be wrapped in
	 * place.
	 */
	private static <T extends Activity> T shown(T list) {
		waitFor("rows of " + list.getClass().getSimpleName(),
				() -> ((ListActivity) list).getListAdapter() != null && ((ListActivity) list).getListAdapter().getCount() > 0);
		return list;
	}

	/** The favourite box of the building's row as the list draws it now. */
	private static CheckBox box(ListActivity list, long buildingId) {
		ListAdapter a = list.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Only rows of view type 0 count, so another kind of row sharing the id is passed
			// over; getView with no view to reuse builds a fresh row bound to the adapter's
			// current data, whether on screen or not.
			if (a.getItemId(i) == buildingId && a.getItemViewType(i) == 0) {
				return (CheckBox) a.getView(i, null, list.getListView()).findViewById(R.id.buildingCollections);
			}
		}
		throw new AssertionError("no building " + buildingId + " in " + list.getClass().getSimpleName());
	}

	/** The favourite box in the row on screen, or null (while the list loads its page again). */
	private static CheckBox visibleBox(ListActivity list, long buildingId) {
		ListView view = list.getListView();
		for (int i = 0; i < view.getChildCount(); i++) {
			// Child i of the ListView sits at adapter position firstVisible + i; with the first
			// visible position 3, child 0 is position 3.
			if (view.getItemIdAtPosition(view.getFirstVisiblePosition() + i) == buildingId) {
				return (CheckBox) view.getChildAt(i).findViewById(R.id.buildingCollections);
			}
		}
		return null;
	}

	private static List<String> column(ListActivity list, int id) {
		List<String> texts = new ArrayList<String>();
		// Builds a fresh row per position and reads the view with the given id, giving the texts
		// in adapter order.
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			texts.add(((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(id)).getText().toString());
		}
		return texts;
	}
}
