/*
 * Robolectric tests of a building's profile: the rows it shows when reached from Browse or Nearby,
 * the compass arrow, programme tags used as filters, the full-description screen, check-in after
 * login, and a fresh fetch when the profile is opened again. The profile is a list whose rows each
 * use a different layout. The helpers therefore find a view by inflating rows from the adapter
 * until one contains the id, rather than by reading laid-out children. Some tests edit
 * ReplacementServer's static buildings map through reflection, before or between opens, so that
 * the app's next request returns the changed record.
 */
package com.torbebex.buildings.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.ArrowView;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.replacement.ReplacementServer;

/** J15 a building's profile, J16 its full description, J20 checking in from Nearby. */
public class ProfileTest extends AppTestBase {

	/** Taps the row of a list (Browse, Nearby) that shows this building and waits for its profile. */
	public static BuildingProfileActivityV2 open(Activity list, int buildingId) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The list fills asynchronously, so this waits until the adapter exists and holds a row
		// whose item id is the building id.
		waitFor("the building's row", () -> rows.getAdapter() != null && position(rows, buildingId) >= 0);
		int p = position(rows, buildingId);
		// The clicked view is inflated fresh from the adapter because the row may not be laid out,
		// and the item id passed along is the building id.
		rows.performItemClick(rows.getAdapter().getView(p, null, rows), p, buildingId);
		BuildingProfileActivityV2 profile = (BuildingProfileActivityV2) follow(list);
		// More than six rows and a non-empty title show that the record has been fetched and
		// bound, not only the loading state.
		waitFor("the profile", () -> profile.getListAdapter() != null && profile.getListAdapter().getCount() > 6
				&& text(profile, R.id.building_profile_title).length() > 0);
		return profile;
	}

	private static int position(ListView rows, int buildingId) {
		for (int i = 0; i < rows.getCount(); i++) {
			// In these lists the item ids are building ids, so the position is found by id; -1
			// means the building is not listed yet.
			if (rows.getItemIdAtPosition(i) == buildingId) return i;
		}
		return -1;
	}

	/** The position of the profile's row that holds a view with this id. */
	private static int position(BuildingProfileActivity profile, int id) {
		ListView list = profile.getListView();
		int i = 0;
		while (list.getAdapter().getView(i, null, list).findViewById(id) == null) i++;
		return i;
	}

	public static View row(BuildingProfileActivity profile, int id) {
		return profile.getListAdapter().getView(position(profile, id), null, profile.getListView());
	}

	public static void tapRow(BuildingProfileActivity profile, int id) {
		int i = position(profile, id);
		// Clicks with a freshly inflated row, the found position and that row's item id, which is
		// how the list delivers a row tap to the activity.
		profile.getListView().performItemClick(row(profile, id), i, profile.getListView().getItemIdAtPosition(i));
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** This view, in the profile row that holds it. */
	public static View view(BuildingProfileActivity profile, int id) {
		// Looks only inside the row that holds the id, since each row is a separate inflated tree.
		return row(profile, id).findViewById(id);
	}

	public static String text(BuildingProfileActivity profile, int id) {
		return ((TextView) view(profile, id)).getText().toString();
	}

	/** Taps the button that reads this text. */
	public static void tap(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window for the string resource's value, and the first matching view
		// is clicked.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Idling with a zero duration runs what is already due, such as the Intent started by the
		// click.
		idle(Duration.ZERO);
	}

	/** The texts a group shows, one per child (a tag, or a line of details). */
	private static List<String> lines(BuildingProfileActivity profile, int id) {
		List<String> out = new ArrayList<String>();
		ViewGroup group = (ViewGroup) view(profile, id);
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// A TextView child gives its own text. A group child gives its children's texts joined
			// with nothing between, so a detail comes out as a single line, and each of those
			// children must be a TextView. Any other view gives an empty string.
			String line = v instanceof TextView ? ((TextView) v).getText().toString() : "";
			for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) {
				line += ((TextView) ((ViewGroup) v).getChildAt(j)).getText();
			}
			out.add(line);
		}
		return out;
	}

	@Test
	public void aBrowseRowOpensTheWholeProfile() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is registered so the profile can listen for headings, and the
		// event sent below reaches it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		deviceAt(51.5074, -0.1278); // Trafalgar Square
		// A distance filter set before opening lets the end of the test check that tapping a
		// programme tag leaves it in place.
		FiltersManager.getInstance().addFilter(FiltersManager.DISTANCE, "5 Miles");
		BuildingProfileActivityV2 profile = open(tab(launchToMain(), "buildings"), 1); // Thames Light Gallery

		View header = row(profile, R.id.building_profile_title);
		assertEquals("Thames Light Gallery", text(header, R.id.building_profile_title));
		assertEquals("Jane Holloway, Holloway Reddish Architects", text(header, R.id.building_profile_Architect));
		assertEquals("12 Bankside, London SE1", text(header, R.id.building_profile_address));
		// The distance is shown in miles with no space, to two decimal places.
		assertEquals("1.23mi", text(header, R.id.building_profile_Distance));
		assertEquals("http://api.example/img/b/1/187x162.png", header.findViewById(R.id.building_profile_HeaderImage).getTag());
		assertFalse(((CheckBox) header.findViewById(R.id.building_profile_Collections)).isChecked());
		assertEquals(View.GONE, header.findViewById(R.id.building_profile_checkin).getVisibility());
		View photos = row(profile, R.id.building_profile_mediaImage1);
		assertEquals("http://api.example/img/m/1/320x240.png", photos.findViewById(R.id.building_profile_mediaImage1).getTag());
		assertEquals("http://api.example/img/m/2/320x240.png", photos.findViewById(R.id.building_profile_mediaImage2).getTag());
		assertTrue(text(profile, R.id.building_profile_description).startsWith("A long concrete and glass gallery on the river"));
		assertEquals("3", text(profile, R.id.building_profile_comments_count));
		assertEquals("Queues at the weekend, go early.", text(profile, R.id.building_profile_comment)); // the newest
		assertEquals("12 Bankside, London SE1", text(profile, R.id.building_profile_address_detail));
		assertEquals("Built 2009", text(profile, R.id.building_profile_status) + " " + text(profile, R.id.building_profile_year));
		assertEquals(Arrays.asList("Museum"), lines(profile, R.id.building_profile_programmes));
		assertEquals(Arrays.asList("Material: Concrete, Glass", "Status: Completed"),
				lines(profile, R.id.building_details_layout));

		// the building lies east (bearing 89.35°): facing east, the arrow points ahead
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 90, 0, 0 }).build());
		// A heading of 90 minus the bearing of 89.35 gives 0.65, which the arrow's angle must
		// match within 0.01.
		assertEquals(0.65, ((ArrowView) ((ViewGroup) view(profile, R.id.buildingProfileDistanceLayout)).getChildAt(1)).angle, 0.01);

		// a programme tag filters the lists by it, keeping the distance
		((ViewGroup) view(profile, R.id.building_profile_programmes)).getChildAt(0).performClick();
		// Tapping a tag finishes the profile and adds the programme to the shared filters
		// singleton, while the earlier distance filter stays.
		assertTrue(profile.isFinishing());
		assertEquals(Arrays.asList("Museum"), FiltersManager.getInstance().getFilters(FiltersManager.PROGRAMMES));
		assertEquals(Arrays.asList("5 Miles"), FiltersManager.getInstance().getFilters(FiltersManager.DISTANCE));
	}

	@Test
	public void theDescriptionRowOpensTheFullTextWithItsSource() {
		deviceAt(51.5074, -0.1278);
		BuildingProfileActivityV2 profile = open(tab(launchToMain(), "buildings"), 1);
		// The description row opens its own screen with the full text.
		tapRow(profile, R.id.building_profile_description);
		Activity description = follow(profile);
		assertEquals("Thames Light Gallery", text(description, R.id.description_title));
		assertTrue(text(description, R.id.description_text).contains("lit from above by a folded roof"));
		tap(description, R.string.btn_source);
		// The source button opens a browser view Intent for the building's page.
		Intent browser = nextStarted(description);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://torbebex.com/buildings/1", browser.getDataString());
	}

	@Test
	public void aGuestChecksInFromANearbyProfileAfterLoggingIn() {
		deviceAt(51.5074, -0.1278);
		Activity nearby = tab(launchToMain(), "nearby");
		// The position is set again after the tab is created, so a fix comes while Nearby is
		// listening and its rows get a distance.
		deviceAt(51.5074, -0.1278);
		BuildingProfileActivityV2 profile = open(nearby, 1);
		View checkin = view(profile, R.id.building_profile_checkin);
		// The check-in button shows on a profile opened from Nearby, whereas the first test
		// asserts that from Browse it is GONE.
		assertEquals(View.VISIBLE, checkin.getVisibility());
		checkin.performClick();
		Intent login = nextStarted(profile);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity screen = (LoginActivity) launch(login);
		((EditText) screen.findViewById(R.id.login_username)).setText("alice");
		((EditText) screen.findViewById(R.id.login_password)).setText("secret1");
		// Logging in finishes the login screen; the profile then gets its OK result through
		// receiveResult, and that result triggers the check-in.
		screen.onLoginClick(null);
		waitFor("the login", screen::isFinishing);
		shadowOf(profile).receiveResult(login, Activity.RESULT_OK, null);
		waitFor("the check-in", () -> profile.getString(R.string.profile_checked_in).equals(ShadowToast.getTextOfLatestToast()));
		// The server has counted exactly one check-in for building 1.
		assertEquals(1, ReplacementServer.checkinCount(1));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aProfileOpenedAgainShowsTheServersCurrentRecordOnce() throws Exception {
		// Stored credentials let the collection checkbox save a favourite on the server.
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		deviceAt(51.5074, -0.1278);
		Activity browse = tab(launchToMain(), "buildings");
		BuildingProfileActivityV2 first = open(browse, 1);
		view(first, R.id.building_profile_Collections).performClick();
		waitFor("the favourite on the server", () -> ReplacementServer.isFavourite("alice", 1));
		// The static map is edited only after the first profile has loaded, so only a new fetch
		// can show the change.
		Field f = ReplacementServer.class.getDeclaredField("buildings");
		f.setAccessible(true);
		((Map<Integer, JSONObject>) f.get(null)).get(1).put("title", "Thames Light Hall").put("built", "");
		first.finish();

		BuildingProfileActivityV2 again = open(browse, 1);
		// The second open must show the changed title, which proves it fetched again rather than
		// reusing the first record.
		waitFor("the server's current record", () -> text(again, R.id.building_profile_title).equals("Thames Light Hall"));
		assertTrue(((CheckBox) view(again, R.id.building_profile_Collections)).isChecked());
		// The emptied built field leaves the status blank, and the programmes and details each
		// appear once, not added to what the first open showed.
		assertEquals("", text(again, R.id.building_profile_status));
		assertEquals(Arrays.asList("Museum"), lines(again, R.id.building_profile_programmes));
		assertEquals(Arrays.asList("Material: Concrete, Glass", "Status: Completed"),
				lines(again, R.id.building_details_layout));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aProfileWithoutDescriptionOrProgrammeEndsWithItsDetails() throws Exception {
		// Building 2 loses its description and gets a replaced values list before any screen asks
		// for it.
		Field f = ReplacementServer.class.getDeclaredField("buildings");
		f.setAccessible(true);
		((Map<Integer, JSONObject>) f.get(null)).get(2).put("description", "").put("values", new JSONArray("[601, 705]"));
		deviceAt(51.5074, -0.1278);
		BuildingProfileActivityV2 profile = open(tab(launchToMain(), "buildings"), 2); // Clerkenwell Housing Court

		ListView list = profile.getListView();
		// With no description and no programme row, the profile has seven rows and the details row
		// is the last, at position 6.
		assertEquals(7, list.getAdapter().getCount());
		View last = list.getAdapter().getView(6, null, list);
		assertTrue(last.findViewById(R.id.building_details_layout) != null);
		assertEquals(Arrays.asList("Material: Brick", "Status: Completed"), lines(profile, R.id.building_details_layout));
		assertEquals("40 Amwell Street, London EC1", text(profile, R.id.building_profile_address_detail));
	}
}
