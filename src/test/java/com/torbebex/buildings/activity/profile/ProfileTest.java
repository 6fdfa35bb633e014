package com.torbebex.buildings.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.ArrowView;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.replacement.ReplacementServer;

/** J15 a building's profile, J16 its full description, J20 checking in from Nearby. */
public class ProfileTest extends AppTestBase {

	private static final Instrumentation LIFECYCLE = new Instrumentation();

	/** Opens the profile from the given row of the Browse tab, as a tap does, and waits for its sections. */
	public static BuildingProfileActivityV2 fromBrowse(MainActivity main, int position) {
		Activity browse = tab(main, "buildings");
		ListView list = (ListView) browse.findViewById(android.R.id.list);
		waitFor("the Browse rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > position
				&& list.getItemIdAtPosition(position) > 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		return shown((BuildingProfileActivityV2) follow(browse));
	}

	private static BuildingProfileActivityV2 shown(BuildingProfileActivityV2 profile) {
		waitFor("the profile", () -> profile.getListAdapter() != null && profile.getListAdapter().getCount() > 6
				&& !text(row(profile, R.id.building_profile_title), R.id.building_profile_title).isEmpty());
		return profile;
	}

	/** The first row of the profile that holds a view with this id, as the list draws it. */
	public static View row(Activity profile, int id) {
		ListView list = ((BuildingProfileActivity) profile).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v.findViewById(id) != null) {
				return v;
			}
		}
		throw new AssertionError("no profile row with " + profile.getResources().getResourceEntryName(id));
	}

	/** Taps the row that holds a view with this id. */
	public static void tapRow(Activity profile, int id) {
		ListView list = ((BuildingProfileActivity) profile).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v.findViewById(id) != null) {
				list.performItemClick(v, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no profile row to tap");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of the views a group holds, one string per line of the group. */
	private static List<String> lines(ViewGroup group) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			StringBuilder line = new StringBuilder();
			ViewGroup g = (ViewGroup) group.getChildAt(i);
			for (int j = 0; j < g.getChildCount(); j++) {
				line.append(((TextView) g.getChildAt(j)).getText());
			}
			out.add(line.toString());
		}
		return out;
	}

	@Test
	public void aBrowseRowOpensTheWholeProfile() {
		deviceAt(51.5074, -0.1278); // Trafalgar Square
		BuildingProfileActivityV2 profile = fromBrowse(launchToMain(), 1); // Thames Light Gallery

		View header = row(profile, R.id.building_profile_title);
		assertEquals("Thames Light Gallery", text(header, R.id.building_profile_title));
		assertEquals("Jane Holloway, Holloway Reddish Architects", text(header, R.id.building_profile_Architect));
		assertEquals("12 Bankside, London SE1", text(header, R.id.building_profile_address));
		assertEquals("1.23mi", text(header, R.id.building_profile_Distance));
		assertEquals("http://api.example/img/b/1/187x162.png", header.findViewById(R.id.building_profile_HeaderImage).getTag());
		assertFalse(((CheckBox) header.findViewById(R.id.building_profile_Collections)).isChecked());
		assertEquals(View.GONE, header.findViewById(R.id.building_profile_checkin).getVisibility());

		View photos = row(profile, R.id.building_profile_mediaImage1);
		assertEquals("http://api.example/img/m/1/320x240.png", photos.findViewById(R.id.building_profile_mediaImage1).getTag());
		assertEquals("http://api.example/img/m/2/320x240.png", photos.findViewById(R.id.building_profile_mediaImage2).getTag());
		assertEquals(null, photos.findViewById(R.id.building_profile_mediaImage3).getTag());
		assertTrue(text(row(profile, R.id.building_profile_description), R.id.building_profile_description)
				.startsWith("A long concrete and glass gallery on the river"));
		View comments = row(profile, R.id.building_profile_comments_count);
		assertEquals("3", text(comments, R.id.building_profile_comments_count));
		assertEquals("Queues at the weekend, go early.", text(comments, R.id.building_profile_comment));
		assertEquals("12 Bankside, London SE1", text(row(profile, R.id.building_profile_address_detail), R.id.building_profile_address_detail));
		View status = row(profile, R.id.building_profile_year);
		assertEquals("Built 2009", text(status, R.id.building_profile_status) + " " + text(status, R.id.building_profile_year));
		ViewGroup tags = (ViewGroup) row(profile, R.id.building_profile_programmes).findViewById(R.id.building_profile_programmes);
		assertEquals(1, tags.getChildCount());
		assertEquals("Museum", ((Button) tags.getChildAt(0)).getText().toString());
		assertEquals(Arrays.asList("Material: Concrete, Glass", "Status: Completed"),
				lines((ViewGroup) row(profile, R.id.building_details_layout).findViewById(R.id.building_details_layout)));

		// the compass turns the arrow: the building lies east of the device
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		System.out.println("COMPASS " + compass);
		ArrowView arrow = (ArrowView) ((ViewGroup) header.findViewById(R.id.buildingProfileDistanceLayout)).getChildAt(1);
		System.out.println("ANGLE " + arrow.angle);
	}

	@Test
	public void theDescriptionRowOpensTheFullTextWithItsSource() {
		deviceAt(51.5074, -0.1278);
		BuildingProfileActivityV2 profile = fromBrowse(launchToMain(), 1);
		tapRow(profile, R.id.building_profile_description);
		Activity description = follow(profile);
		assertEquals("Thames Light Gallery", ((TextView) description.findViewById(R.id.description_title)).getText().toString());
		System.out.println("DESC " + ((TextView) description.findViewById(R.id.description_text)).getText());
		tap(description, R.string.btn_source);
		Intent browser = nextStarted(description);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://torbebex.com/buildings/1", browser.getDataString());
	}

	@Test
	public void aGuestChecksInFromANearbyProfileAfterLoggingIn() {
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		Activity nearby = tab(main, "nearby");
		deviceAt(51.5074, -0.1278);
		ListView list = (ListView) nearby.findViewById(android.R.id.list);
		waitFor("the Nearby rows", () -> list.getAdapter() != null && list.getItemIdAtPosition(0) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		BuildingProfileActivityV2 profile = shown((BuildingProfileActivityV2) follow(nearby));
		View checkin = row(profile, R.id.building_profile_checkin).findViewById(R.id.building_profile_checkin);
		assertEquals(View.VISIBLE, checkin.getVisibility());
		checkin.performClick();
		Intent login = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LIFECYCLE.callActivityOnPause(profile);
		LoginActivity screen = (LoginActivity) launch(login);
		((EditText) screen.findViewById(R.id.login_username)).setText("alice");
		((EditText) screen.findViewById(R.id.login_password)).setText("secret1");
		screen.onLoginClick(null);
		waitFor("the login", screen::isFinishing);
		shadowOf(profile).receiveResult(login, Activity.RESULT_OK, null);
		LIFECYCLE.callActivityOnResume(profile);
		waitFor("the check-in", () -> ReplacementServer.checkinCount(1) == 1);
		waitFor("the confirmation", () -> profile.getString(R.string.profile_checked_in).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void tap(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no button " + a.getString(text), found.size() > 0);
		found.get(0).performClick();
		idle(Duration.ZERO);
	}
}
