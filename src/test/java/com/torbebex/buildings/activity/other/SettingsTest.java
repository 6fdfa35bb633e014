/*
 * Robolectric tests of the settings screen and of what its choices change on other screens: the
 * distance unit, a manual or automatic position, the coordinate picker dialogs, the feedback and
 * error mails, and the Home button. Each test reaches settings as a user would, through a tab's
 * menu and follow(). It changes a preference by tapping its list row and the dialog that row
 * opens. It then brings the tab back through its controller, so the tab's resume path reloads the
 * rows. The helpers share no state. Work posted to the main looper is drained through idleNow() or
 * polled with waitFor(), and the preferences live in the application's default SharedPreferences.
 */
package com.torbebex.buildings.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.SearchActivity;
import com.torbebex.buildings.utils.NumberPicker;

/** J27-J30: units, location, feedback, going home. */
public class SettingsTest extends AppTestBase {

	/**
	 * These are the default preferences the settings screen writes; tests seed them here before
	 * launching, so that a screen reads them when it is created.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** As tab(), keeping the controller so the tab can be stopped and shown again. */
	private static ActivityController<? extends Activity> tabController(MainActivity main, String tag) throws Exception {
		// The tab's spec holds the Intent the tab host would start. Building the activity from
		// that Intent, instead of calling tab(), leaves the test holding the controller, so it can
		// pause, stop and restart the tab.
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
		// Making the main activity its parent lets the tab behave as it does inside the tab host.
		shadowOf(c.get()).setParent(main);
		c.setup();
		// Runs the work that setup posted, so the tab's first load has already begun before the
		// caller waits for rows.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void idleNow() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the settings row with this key. */
	private static void tapPref(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter a = list.getAdapter();
		Preference p = settings.findPreference(key);
		// Rows are matched by identity with the preference object, not by title. A key with no
		// listed row fails the test with that key, instead of tapping a wrong row.
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) == p) {
				// Idling after the click lets the dialog or Intent the preference opens exist
				// before the caller reads latestAlert() or nextStarted().
				shadowOf(list).performItemClick(i);
				idleNow();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps the view that shows this text. */
	private static void tap(View root, int label) {
		// find() needs the whole text to match, so a label with extra words is not found, and the
		// assertion below then names the text that is missing.
		View v = find(root, root.getContext().getString(label));
		assertTrue("nothing shows " + root.getContext().getString(label), v != null);
		v.performClick();
		idleNow();
	}

	private static View find(View v, String text) {
		// The search is depth-first in child order, and the first view whose full text equals the
		// wanted string wins; null means no view in the tree shows it.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text of this view on the first list row that has it. */
	private static String first(ListView list, int id) {
		// Only rows the ListView has laid out as children are read, so this returns null until the
		// list has drawn. Rows whose layout lacks the id are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null) return t.getText().toString();
		}
		return null;
	}

	private static String firstDistance(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Polls until a row shows a distance, because the list fills only after a position and a
		// server reply have arrived.
		waitFor("rows on " + a.getClass().getSimpleName(), () -> first(list, R.id.buildingDistance) != null);
		return first(list, R.id.buildingDistance);
	}

	/** Sets the coordinate dialog's three digits with their "+" buttons and presses OK. */
	private static void pick(AlertDialog d, int tens, int units, int tenths) {
		// Presses each picker's "+" as many times as its digit, tens then units then tenths, and
		// then OK; for example (4, 1, 4) is the 41.4 used below.
		int[] digits = { tens, units, tenths };
		int[] ids = { R.id.Picker1, R.id.Picker2, R.id.Picker3 };
		for (int i = 0; i < 3; i++) {
			for (int n = 0; n < digits[i]; n++) {
				((NumberPicker) d.findViewById(ids[i])).getIncrement().performClick();
			}
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleNow();
	}

	@Test
	public void unitsChosenInSettingsShowOnTheListAtOnce() throws Exception {
		// The device is placed before launch, so the first load has a position to measure from.
		deviceAt(51.5, -0.12);
		ActivityController<? extends Activity> browse = tabController(launchToMain(), "buildings");
		// The unit starts as miles, with the first row 1.03 miles away.
		assertEquals("1.03 miles", firstDistance(browse.get()));

		shadowOf(browse.get()).clickMenuItem(R.id.settings);
		// Browse is stopped before Settings opens, as in a real switch of screens, so the restart
		// below runs Browse's resume path, where the unit must be read again.
		browse.pause().stop();
		SettingsActivity settings = (SettingsActivity) follow(browse.get());
		tapPref(settings, "pref_key_units");
		// Item 1 stores kilometres. Since 1.03 miles × 1.609 ≈ 1.66 km, that is the figure
		// expected after the return.
		shadowOf(latestAlert()).clickOnItem(1); // Kilometers
		idleNow();
		// Finishing Settings and then restarting Browse's controller runs restart, start and
		// resume in order, and the list must pick up the new unit on that path.
		settings.finish();
		browse.restart().start().resume();
		idleNow();

		assertEquals("1.66 km", firstDistance(browse.get()));
	}

	@Test
	public void everyListShowsDistancesInTheChosenUnit() throws Exception {
		// Kilometres and a fixed manual position are stored before launch, so every screen opened
		// below reads them on create.
		prefs().edit().putString("pref_key_units", "kilometers").putBoolean("pref_key_auto_location", false)
				.putString("pref_key_latitude", "51.5").putString("pref_key_longitude", "-0.12").commit();
		// A stored login in the app's own preferences file gives the collection tab a signed-in
		// collection to list.
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		deviceAt(51.5, -0.12);
		MainActivity main = launchToMain();
		Activity browse = tab(main, "buildings");
		assertEquals("1.66 km", firstDistance(browse));
		// Nearby and the profile print the unit with no space, while the other lists use a space;
		// each format is asserted as it is shown.
		assertEquals("1.66km", firstDistance(tab(main, "nearby")));
		// The collection's building is far from London, which shows that its distances are
		// measured from the same stored position.
		assertEquals("1134.15km", firstDistance(tab(main, "collection"))); // building 5, Barcelona

		// A search Intent is launched directly, as the system would deliver a query, so the search
		// results' list is checked too.
		Intent search = intent(SearchActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "Gallery");
		assertEquals("1.66 km", firstDistance(launch(search)));

		// The festival button sits inside Browse's list, so the search for it starts from the list
		// view rather than the window.
		tap(browse.findViewById(android.R.id.list), R.string.btn_waf);
		Activity hub = follow(browse);
		tap(hub.getWindow().getDecorView(), R.string.hub_entries);
		assertEquals("1.66 km", firstDistance(follow(hub)));

		ListView list = (ListView) browse.findViewById(android.R.id.list);
		// Position 1 is the first building row; row 0 holds the featured festival buttons tapped
		// above.
		shadowOf(list).performItemClick(1);
		Activity profile = follow(browse);
		waitFor("the profile", () -> profile.findViewById(R.id.building_profile_Distance) != null
				&& text(profile, R.id.building_profile_Distance).length() > 0);
		assertEquals("1.66km", text(profile, R.id.building_profile_Distance));
	}

	@Test
	public void manualPositionPickedInSettingsIsUsedByEveryListNextShown() throws Exception {
		// A manual position in London is stored, so both tabs first measure from it.
		prefs().edit().putBoolean("pref_key_auto_location", false).putString("pref_key_latitude", "51.5")
				.putString("pref_key_longitude", "-0.12").commit();
		MainActivity main = launchToMain();
		ActivityController<? extends Activity> browse = tabController(main, "buildings");
		assertEquals("1.03 miles", firstDistance(browse.get()));
		// Only one tab is resumed at a time, as in the tab host, so Browse pauses before Nearby is
		// built.
		browse.pause();
		ActivityController<? extends Activity> nearby = tabController(main, "nearby");
		// Called for its wait: the title is read only once Nearby's rows have appeared.
		firstDistance(nearby.get());
		ListView nearbyList = (ListView) nearby.get().findViewById(android.R.id.list);
		assertEquals("Thames Light Gallery", first(nearbyList, R.id.buildingTitle));

		shadowOf(nearby.get()).clickMenuItem(R.id.settings);
		// Both tabs are stopped, so each goes through restart and resume afterwards.
		nearby.pause().stop();
		browse.stop();
		SettingsActivity settings = (SettingsActivity) follow(nearby.get());
		tapPref(settings, "pref_key_latitude");
		// The digits 4, 1 and 4 make 41.4; the latitude's pole is left as it is.
		pick(latestAlert(), 4, 1, 4); // 41.4 North
		tapPref(settings, "pref_key_longitude");
		// Flips the hemisphere before the digits are set, so the longitude is stored on the other
		// side.
		latestAlert().findViewById(R.id.coordinate_pole).performClick(); // West → East
		pick(latestAlert(), 0, 2, 2); // 2.2 East
		settings.finish();

		// Nearby comes back first and must list the building nearest the new position before it is
		// paused again.
		nearby.restart().start().resume();
		waitFor("buildings near the new position",
				() -> "Poblenou Media Hub".equals(first(nearbyList, R.id.buildingTitle)));
		nearby.pause();
		browse.restart().start().resume();
		idleNow();
		// Browse then measures from the same stored position, so its first row reads 706.63 miles
		// where it read 1.03.
		assertEquals("706.63 miles", firstDistance(browse.get()));
	}

	@Test
	public void switchingToAutomaticShowsTheDeviceFixAndNearbyFollowsIt() throws Exception {
		// A stored manual position at the second city makes Nearby's first row the building there.
		prefs().edit().putBoolean("pref_key_auto_location", false).putString("pref_key_latitude", "41.4")
				.putString("pref_key_longitude", "2.2").commit();
		ActivityController<? extends Activity> nearby = tabController(launchToMain(), "nearby");
		firstDistance(nearby.get());
		ListView list = (ListView) nearby.get().findViewById(android.R.id.list);
		assertEquals("Poblenou Media Hub", first(list, R.id.buildingTitle));

		shadowOf(nearby.get()).clickMenuItem(R.id.settings);
		nearby.pause().stop();
		SettingsActivity settings = (SettingsActivity) follow(nearby.get());
		// Tapping the switch turns automatic location on, and the fix set right after is what the
		// row's summary must show.
		tapPref(settings, "pref_key_auto_location");
		deviceAt(51.5, -0.12);
		idleNow();
		// The summary shows the fix's latitude followed by the suffix from the string resource.
		assertTrue(find(settings.getListView(), "51.5" + settings.getString(R.string.location_lat_suffix)) != null);
		settings.finish();

		nearby.restart().start().resume();
		// The position is set again once Nearby is resumed, so a fix arrives while Nearby is in
		// front and its list can move to the building near the device.
		deviceAt(51.5, -0.12);
		waitFor("buildings near the device", () -> "Thames Light Gallery".equals(first(list, R.id.buildingTitle)));
	}

	@Test
	public void aFixAfterTheWaitIsCancelledLeavesThePositionPickedByHand() {
		Activity browse = tab(launchToMain(), "buildings");
		shadowOf(browse).clickMenuItem(R.id.settings);
		SettingsActivity settings = (SettingsActivity) follow(browse);
		// Opening settings shows the waiting dialog; cancelling it here is the cancelled wait
		// named in the test.
		latestAlert().cancel(); // "Waiting for location"
		idleNow();
		// Turns the switch off and picks 41.4 by hand, all before any fix comes.
		tapPref(settings, "pref_key_auto_location");
		tapPref(settings, "pref_key_latitude");
		pick(latestAlert(), 4, 1, 4); // 41.4 North
		// A fix arriving now must not replace the hand-picked latitude shown in the summary.
		deviceAt(51.5, -0.12);
		idleNow();
		assertTrue(find(settings.getListView(), "41.4" + settings.getString(R.string.location_lat_suffix)) != null);
	}

	@Test
	public void closingSettingsWhileWaitingForAFixStopsListening() {
		Activity browse = tab(launchToMain(), "buildings");
		shadowOf(browse).clickMenuItem(R.id.settings);
		// Settings is built by hand from the Intent, so its controller can run pause, stop and
		// destroy while a location request may still be pending.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(browse)).setup();
		idleNow();
		settings.get().finish();
		settings.pause().stop().destroy();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// After destroy, no listener of Settings' own listener type may stay registered with the
		// location manager.
		for (LocationListener l : shadowOf(lm).getRequestLocationUpdateListeners()) {
			assertFalse(l instanceof SettingsActivity.LocationUpdateListener);
		}
	}

	@Test
	public void coordinatePickersShowReadableDigitsAndHoldLatitudeTo90AndLongitudeTo99_9() {
		// Manual location is on, so the latitude and longitude rows can be picked.
		prefs().edit().putBoolean("pref_key_auto_location", false).commit();
		SettingsActivity settings = start(SettingsActivity.class, intent(SettingsActivity.class));
		tapPref(settings, "pref_key_latitude");
		AlertDialog d = latestAlert();
		ViewGroup row = (ViewGroup) d.findViewById(R.id.coordinate_picker_layout);
		for (int i = 0; i < row.getChildCount(); i++) { // the digits, "." and "°" light on the dark dialog
			// A NumberPicker's digit is its second child, while the "." and "°" are TextViews
			// themselves. Every one of them must have a luminance above 0.5.
			View v = row.getChildAt(i) instanceof NumberPicker ? ((NumberPicker) row.getChildAt(i)).getChildAt(1) : row.getChildAt(i);
			assertTrue(Color.luminance(((TextView) v).getCurrentTextColor()) > 0.5f);
		}
		NumberPicker tens = (NumberPicker) d.findViewById(R.id.Picker1);
		NumberPicker units = (NumberPicker) d.findViewById(R.id.Picker2);
		// Twelve presses leave the units picker at 9, so it stops at its top digit instead of
		// wrapping.
		for (int n = 0; n < 12; n++) units.getIncrement().performClick();
		assertEquals(9, units.value);
		// The tens then reach 9 and one more units press is tried. After South is chosen and
		// pick() adds 0, 5 and 5, the stored latitude is still -90.0, so the dialog holds latitude
		// to 90.
		for (int n = 0; n < 9; n++) tens.getIncrement().performClick();
		units.getIncrement().performClick();
		d.findViewById(R.id.coordinate_pole).performClick(); // North → South
		pick(d, 0, 5, 5);
		assertEquals("-90.0", prefs().getString("pref_key_latitude", null));

		tapPref(settings, "pref_key_longitude");
		((NumberPicker) latestAlert().findViewById(R.id.Picker1)).getDecrement().performClick();
		// After the tens decrement and 9, 6, 2 are picked, the stored string is -96.2, which lies
		// within the 99.9 limit and is negative, on the western side.
		pick(latestAlert(), 9, 6, 2);
		assertEquals("-96.2", prefs().getString("pref_key_longitude", null));
	}

	@Test
	public void feedbackAndErrorReportOpenAnEmailToTheirAddress() {
		Activity browse = tab(launchToMain(), "buildings");
		shadowOf(browse).clickMenuItem(R.id.settings);
		SettingsActivity settings = (SettingsActivity) follow(browse);
		// Each row holds the preference key, the expected first recipient and the expected
		// subject.
		String[][] rows = { { "pref_key_feedback", "feedback@buildings.example", "Feedback: Buildings 1.0" },
				{ "pref_key_error", "errors@buildings.example", "Error report: Buildings 1.0" } };
		for (String[] row : rows) {
			tapPref(settings, row[0]);
			// Both preferences wrap the mail in a chooser, so the message itself is the chooser's
			// EXTRA_INTENT.
			Intent chooser = nextStarted(settings);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("message/rfc822", mail.getType());
			assertEquals(row[1], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertEquals(row[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
			// The body opens with two blank lines and a signature line naming the app, which
			// leaves room above for the user's text.
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n--\nBuildings 1.0 on "));
		}
	}

	@Test
	public void homeFromAScreenGoesBackToTheTabs() {
		Activity browse = tab(launchToMain(), "buildings");
		// Filters is opened only because it is a screen that carries a Home button.
		click(browse, R.id.filter_button_id);
		Activity filters = follow(browse);
		tap(filters.getWindow().getDecorView(), R.string.btn_home);
		Intent home = nextStarted(filters);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP makes the existing tab activity come back, instead of a new copy being stacked
		// on top of Filters.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// When launched, the home Intent lands on the buildings tab.
		assertEquals("buildings", ((MainActivity) launch(home)).getTabHost().getCurrentTabTag());
	}
}
