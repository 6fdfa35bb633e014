/*
 * Sets browse filters through the Filters screen and its value lists, and checks which buildings
 * the buildings tab shows afterwards. Filters opens from either the action bar, which belongs to
 * the tab's parent, or a button on the tab, and its result goes back to whichever activity started
 * it. The helpers chain as pick, launch, pick, back: pick taps a row and returns the intent it
 * started, launch runs that screen, and back hands its result to the caller. While Filters is
 * open, covered marks the tab's window stopped as the system would, and back clears it and resumes
 * the tab so the list reloads with the new filters. The toFilters field keeps Filters' starting
 * intent for that last step.
 */
package com.torbebex.buildings.activity.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.manager.DataValueManager;
import com.torbebex.buildings.storage.DataValuesURI;
import com.torbebex.replacement.ReplacementServer;

public class FiltersTest extends AppTestBase {

	/** The texts of a list's rows: building titles, filter sections or values. */
	private static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		// One row can carry at most one of these ids, so each row adds a single text: a building
		// title, a value or a section label.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.buildingTitle, android.R.id.text1, R.id.filter_section_label }) {
				if (row.findViewById(id) != null) {
					out.add(((TextView) row.findViewById(id)).getText().toString());
				}
			}
		}
		return out;
	}

	/** Taps the row showing the text, once the list shows it, and returns what that started. */
	private static Intent pick(Activity a, String text) {
		waitFor(text, () -> rows(a).contains(text));
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The text's index in rows is its adapter position, which holds because each row adds one
		// text.
		int pos = rows(a).indexOf(text);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		// Idling lets the click's work run before the started intent is read.
		idle(java.time.Duration.ofMillis(100));
		return nextStarted(a);
	}

	/** Picks a section in Filters, then a value in the list it opens. */
	private static void choose(Activity filters, String section, String value) {
		Intent toValues = pick(filters, section);
		Activity values = launch(toValues);
		pick(values, value);
		// No tab is passed, as the tab stays covered while Filters is still open.
		back(filters, toValues, values, null);
	}

	/** The tags shown under a section of Filters. */
	private static List<String> tags(Activity filters, int section) {
		ListView list = (ListView) filters.findViewById(android.R.id.list);
		// Each section's tags live in their own group inside the section row, and are read in the
		// order they were added.
		ViewGroup tags = (ViewGroup) list.getAdapter().getView(section, null, list).findViewById(R.id.filter_tags_layout);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < tags.getChildCount(); i++) {
			out.add(((TextView) tags.getChildAt(i)).getText().toString());
		}
		return out;
	}

	/** Taps the button labelled with the string. */
	private static void tap(Activity a, int label) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
		// Only the first view with that text is tapped, so the label is assumed to appear once on
		// screen.
		found.get(0).performClick();
		idle(java.time.Duration.ofMillis(100));
	}

	/** As the system does while another screen covers the tabs: their window is stopped, not laid out. */
	private static void covered(Activity tab, boolean covered) {
		// setWindowStopped is not public, so it is called through ReflectionHelpers on the tab's
		// view root.
		ReflectionHelpers.callInstanceMethod(tab.getWindow().getDecorView().getViewRootImpl(), "setWindowStopped",
				ReflectionHelpers.ClassParameter.from(boolean.class, covered));
	}

	/** The finished screen's result reaches its caller; the tab underneath comes back. */
	private static void back(Activity caller, Intent request, Activity done, Activity tab) {
		assertTrue(done.isFinishing());
		// The caller gets the same result code and intent the finished screen set, as the system
		// would deliver them.
		shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		if (tab != null) {
			covered(tab, false);
			// The tab is resumed only after its window is marked running again, so its reload is
			// not skipped as a stopped window.
			android.app.ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(tab);
		}
		idle(java.time.Duration.ofMillis(100));
	}

	/**
	 * Holds the intent that started the last Filters screen, needed later when its result is
	 * handed back.
	 */
	private Intent toFilters;

	private Activity openFilters(Activity browse, int control) {
		// The action bar button is on the tab's parent, so that parent starts Filters and later
		// receives its result, while the other button is on the tab itself.
		Activity from = control == R.id.action_bar_filter ? browse.getParent() : browse;
		click(from, control);
		covered(browse, true);
		toFilters = nextStarted(from);
		Activity filters = launch(toFilters);
		// Filters shows a dialog while it loads its data fields, and sections can only be picked
		// once it is closed.
		waitFor("the data fields", () -> !ShadowDialog.getLatestDialog().isShowing());
		return filters;
	}

	private static Activity browseAt(double lat, double lon) {
		deviceAt(lat, lon);
		MainActivity main = launchToMain();
		Activity browse = tab(main, "buildings");
		// Seven rows means every building in London has loaded; the featured row has none of the
		// texts rows reads.
		waitFor("the list", () -> rows(browse).size() == 7);
		return browse;
	}

	@Test
	public void filtersFromTheActionBarReloadBrowse() {
		Activity browse = browseAt(51.5076, -0.0994);
		MainActivity main = (MainActivity) browse.getParent();

		Activity filters = openFilters(browse, R.id.action_bar_filter);
		assertEquals(Arrays.asList("Distance", "Architect", "Programme", "Status", "Material"), rows(filters));
		choose(filters, "Programme", "Museum");
		// Programme is the third section, so its tags are at index 2.
		assertEquals(Arrays.asList("Museum"), tags(filters, 2));
		tap(filters, R.string.btn_apply);
		// Filters was started by the parent here, so the parent gets the result, and then browse
		// is resumed.
		back(main, toFilters, filters, browse);
		waitFor("Museum buildings", () -> rows(browse).equals(Arrays.asList("Thames Light Gallery")));
		// no featured strip while a filter is set
		assertEquals(1, ((ListView) browse.findViewById(android.R.id.list)).getCount());

		// one set of filters for another, again from the action bar
		filters = openFilters(browse, R.id.action_bar_filter);
		tap(filters, R.string.btn_clear);
		// Clear empties the chosen values shown in Filters before a new one is picked.
		assertEquals(Arrays.asList(), tags(filters, 2));
		choose(filters, "Programme", "Library");
		tap(filters, R.string.btn_apply);
		back(main, toFilters, filters, browse);
		waitFor("Library buildings", () -> rows(browse).equals(Arrays.asList("Sagrera Library")));
	}

	@Test
	public void anArchitectFoundByTextFiltersBrowseWithOtherFilters() {
		Activity browse = browseAt(51.5076, -0.0994);
		Activity filters = openFilters(browse, R.id.filter_button_id);
		Intent toArchitects = pick(filters, "Architect");
		Activity architects = launch(toArchitects);
		assertEquals(View.VISIBLE, architects.findViewById(R.id.search_architects_view).getVisibility());
		EditText search = (EditText) architects.findViewById(R.id.search_edit_clear);
		search.setText("reddish");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search matches the architect and the practice, and each comes back as its own row.
		waitFor("architects", () -> rows(architects).equals(Arrays.asList("Tom Reddish", "Holloway Reddish Architects")));
		pick(architects, "Holloway Reddish Architects");
		back(filters, toArchitects, architects, null);
		// opening another list empties the architect lookup
		choose(filters, "Material", "Brick");
		// The architect tags sit under the second section and the material tags under the fifth.
		assertEquals(Arrays.asList("Holloway Reddish Architects"), tags(filters, 1));
		assertEquals(Arrays.asList("Brick"), tags(filters, 4));

		tap(filters, R.string.btn_apply);
		back(browse, toFilters, filters, browse);
		waitFor("the company's brick buildings", () -> rows(browse).equals(Arrays.asList("Clerkenwell Housing Court")));
	}

	@Test
	public void distanceChoicesFollowTheUnitAndAreSentInMiles() {
		Activity browse = browseAt(51.5076, -0.0994);
		PreferenceManager.getDefaultSharedPreferences(browse).edit().putString("pref_key_units", "kilometers").commit();
		Activity filters = openFilters(browse, R.id.filter_button_id);
		Intent toDistances = pick(filters, "Distance");
		Activity distances = launch(toDistances);
		// In kilometres the choices are the mile steps 0.5, 1, 5 and 20 times 1.6.
		assertEquals(Arrays.asList("0.8", "1.6", "8", "32", "No Limit"), rows(distances));
		pick(distances, "1.6");
		back(filters, toDistances, distances, null);
		tap(filters, R.string.btn_apply);
		back(browse, toFilters, filters, browse);
		// 1.6 km goes out as 1 mile: Clerkenwell, 1.2 miles away, is left out
		waitFor("buildings within a mile", () -> rows(browse).equals(Arrays.asList("Thames Light Gallery")));

		PreferenceManager.getDefaultSharedPreferences(browse).edit().putString("pref_key_units", "mi").commit();
		filters = openFilters(browse, R.id.filter_button_id);
		toDistances = pick(filters, "Distance");
		distances = launch(toDistances);
		// Back in miles the choices are the base steps, and No Limit is still last.
		assertEquals(Arrays.asList("0.5", "1", "5", "20", "No Limit"), rows(distances));
		pick(distances, "No Limit");
		back(filters, toDistances, distances, null);
		assertEquals(Arrays.asList("No Limit"), tags(filters, 0));
		tap(filters, R.string.btn_apply);
		back(browse, toFilters, filters, browse);
		waitFor("all buildings", () -> rows(browse).size() == 7);
	}

	/** The server knows no material field: the Material list opens empty, its loading closed. */
	@Test
	public void aKindWithNoDataFieldOpensAnEmptyList() throws Exception {
		// The static seed data is reached through reflection so the material field can be removed
		// before the app asks for it.
		Field f = ReplacementServer.class.getDeclaredField("seed");
		f.setAccessible(true);
		// The lock keeps the server from reading the seed data while it is being changed.
		synchronized (ReplacementServer.class) {
			JSONArray fields = ((JSONObject) f.get(null)).getJSONArray("data_fields");
			// Going from the end keeps each index valid after a removal.
			for (int i = fields.length() - 1; i >= 0; i--) {
				if (fields.getJSONObject(i).getString("name").equals("material")) {
					fields.remove(i);
				}
			}
		}
		Activity browse = browseAt(51.5076, -0.0994);
		Activity filters = openFilters(browse, R.id.filter_button_id);
		Activity materials = launch(pick(filters, "Material"));
		assertEquals(Arrays.asList(), rows(materials));
		// The loading dialog must be closed even though no values were loaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The Programme list left while the server holds its first page: nothing goes on listening for values. */
	@Test
	public void aListLeftWhileDownloadingStopsListening() {
		Activity browse = browseAt(51.5076, -0.0994);
		Activity filters = openFilters(browse, R.id.filter_button_id);
		Intent toProgrammes = pick(filters, "Programme");
		// Holding the server lock keeps the first page unanswered while the list is created and
		// destroyed.
		synchronized (ReplacementServer.class) {
			ActivityController<FiltersArchitectsActivity> left = Robolectric.buildActivity(FiltersArchitectsActivity.class,
					toProgrammes).setup();
			left.pause().stop().destroy();
			// By the time the lock is let go, the destroyed list must have removed its observer on
			// the data values.
			assertEquals(0, shadowOf(filters.getContentResolver()).getContentObservers(DataValuesURI.CONTENT_URI).size());
		}
		// Once the lock is let go the held page is answered and stored although no screen is
		// listening, and the test waits until DataValueManager's PAGE_COUNT reaches 2.
		waitFor("the held page to be stored", () -> DataValueManager.getInstance().PAGE_COUNT == 2);
	}

	/** The profile's programme tag with that label, once the profile shows it. */
	private static View programmeTag(Activity profile, String label) {
		ListView list = (ListView) profile.findViewById(android.R.id.list);
		// The one-element array holds the match because the lambda below cannot assign a local
		// variable.
		View[] tag = new View[1];
		waitFor("the programme tags", () -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				ViewGroup tags = (ViewGroup) list.getAdapter().getView(i, null, list).findViewById(R.id.building_profile_programmes);
				for (int j = 0; tags != null && j < tags.getChildCount(); j++) {
					// Rows without a programme group are skipped, and when several tags carry the
					// label the last one found is kept.
					tag[0] = ((TextView) tags.getChildAt(j)).getText().toString().equals(label) ? tags.getChildAt(j) : tag[0];
				}
			}
			return tag[0] != null;
		});
		return tag[0];
	}

	@Test
	public void aProgrammeTagOnAProfileReplacesTheProgrammeFilter() {
		Activity browse = browseAt(51.5076, -0.0994);
		Activity filters = openFilters(browse, R.id.filter_button_id);
		choose(filters, "Distance", "5");
		choose(filters, "Programme", "Museum");
		// Picking a second Programme value adds to the first, so both Museum and Office are set.
		choose(filters, "Programme", "Office");
		tap(filters, R.string.btn_apply);
		back(browse, toFilters, filters, browse);
		// Within the five-mile limit, only these two buildings match either programme.
		waitFor("London museums and offices", () -> rows(browse).equals(Arrays.asList("Thames Light Gallery", "Canary Wharf Pavilion")));

		Intent toProfile = pick(browse, "Canary Wharf Pavilion");
		covered(browse, true);
		Activity profile = launch(toProfile);
		assertEquals(3, profile.getIntent().getIntExtra("building_id", 0));
		programmeTag(profile, "Office").performClick();
		// Tapping a programme tag finishes the profile, returning the user to browse with the new
		// filter.
		assertTrue(profile.isFinishing());
		covered(browse, false);
		// Browse is resumed by hand, as the system would once the profile is gone, and it reloads
		// with the changed filters.
		android.app.ActivityThread.currentActivityThread().getInstrumentation().callActivityOnResume(browse);
		// the distance stays, the programme is replaced
		waitFor("London offices", () -> rows(browse).equals(Arrays.asList("Canary Wharf Pavilion")));
	}
}
