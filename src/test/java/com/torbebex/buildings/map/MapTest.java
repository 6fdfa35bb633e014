/*
 * Drives the map screen end to end under Robolectric. A list tab of the main activity is loaded,
 * the map item of its menu is clicked, and the test follows the OBMapActivity that this starts.
 * Pins are read as the item titles of the MapView's first overlay, and tapPin sends a synthetic
 * tap to a pin's marker using the MapView's own flat projection. When clicked, the balloon that
 * opens must start BuildingProfileActivityV2 with the building's id. Each step first waits for the
 * data it reads.
 */
package com.torbebex.buildings.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;

/** J14: the map of a list's buildings, opened from the list's menu or from a profile. */
public class MapTest extends AppTestBase {

	@Test
	public void nearbyMapPinsTheListAndABalloonOpensTheProfile() {
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		ListActivity nearby = (ListActivity) tab(main, "nearby");
		deviceAt(51.5074, -0.1278);
		// The menu is clicked only once all seven rows are in, so the map gets the whole list.
		waitFor("the nearby list", () -> nearby.getListAdapter() != null && nearby.getListAdapter().getCount() == 7);
		shadowOf(nearby).clickMenuItem(R.id.map_view);
		OBMapActivity map = (OBMapActivity) follow(nearby);
		assertEquals(Arrays.asList("Thames Light Gallery", "Clerkenwell Housing Court", "Hackney Timber School",
				"Canary Wharf Pavilion", "Sagrera Library", "Poblenou Media Hub", "Montjuic Sports Hall"), pins(map));

		// Montjuic's pin is drawn last, over the other Barcelona pins
		View balloon = tapPin(map, 6);
		// ItemizedOverlay checks items from the last index down, so where markers overlap, the tap
		// above goes to the highest index. Children 0 and 1 are the title and snippet views, in
		// the order BalloonItemizedOverlay adds them.
		assertEquals("Montjuic Sports Hall", ((TextView) ((ViewGroup) balloon).getChildAt(0)).getText().toString());
		assertEquals("Passeig Olimpic 5, Barcelona", ((TextView) ((ViewGroup) balloon).getChildAt(1)).getText().toString());
		balloon.performClick();
		Intent profile = nextStarted(map);
		assertEquals(BuildingProfileActivityV2.class.getName(), profile.getComponent().getClassName());
		assertEquals(7, profile.getIntExtra("building_id", 0));
	}

	@Test
	public void theFavouritesMapPinsOnlyTheFavouritesAndAProfileMapItsBuilding() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		MainActivity main = launchToMain();
		ListActivity favourites = (ListActivity) tab(main, "collection");
		waitFor("the favourites", () -> favourites.getListAdapter() != null && favourites.getListAdapter().getCount() == 1);
		shadowOf(favourites).clickMenuItem(R.id.map_view);
		OBMapActivity map = (OBMapActivity) follow(favourites);
		assertEquals(Arrays.asList("Sagrera Library"), pins(map));
		// 41421298 microdegrees is 41.421298 degrees, so the map was centred rather than left at
		// the MapView's starting centre of 0,0.
		assertEquals(41421298, ((MapView) map.findViewById(R.id.mapView)).getMapCenter().getLatitudeE6());

		tapPin(map, 0).performClick();
		Activity profile = follow(map);
		// Each polled cursor is closed by try-with-resources, and an exception counts as not ready
		// yet.
		waitFor("the profile's record", () -> {
			try (android.database.Cursor c = BuildingsManager.getInstance().getCursorBuildingByBuildingId(5)) {
				return c.getCount() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		shadowOf(profile).clickMenuItem(R.id.menu_directions);
		OBMapActivity profileMap = (OBMapActivity) follow(profile);
		assertEquals(Arrays.asList("Sagrera Library"), pins(profileMap));
		tapPin(profileMap, 0).performClick();
		assertEquals(5, nextStarted(profileMap).getIntExtra("building_id", 0)); // the building, not its table row
	}

	private static ItemizedOverlay<?> overlay(OBMapActivity map) {
		return (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.mapView)).getOverlays().get(0);
	}

	private static List<String> pins(OBMapActivity map) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < overlay(map).size(); i++) {
			titles.add(overlay(map).getItem(i).getTitle());
		}
		return titles;
	}

	/**
	 * Taps the middle of the pin's marker (the marker stands on its point) and returns the balloon
	 * it opens. The stand-in MapView puts points on a flat 256-pixel world, doubled at each zoom level.
	 */
	private static View tapPin(OBMapActivity map, int index) {
		MapView view = (MapView) map.findViewById(R.id.mapView);
		GeoPoint point = overlay(map).getItem(index).getPoint();
		// At zoom 15, 256 * 32768 / 360E6 is about 0.0233 pixels per microdegree, so a point 1000
		// microdegrees east of the centre lands about 23 pixels right of the middle.
		double scale = 256.0 * (1 << view.getZoomLevel()) / 360E6;
		float x = (float) (view.getWidth() / 2 + (point.getLongitudeE6() - view.getMapCenter().getLongitudeE6()) * scale);
		// The minus is there because y grows downward. The marker's bottom edge sits on the point
		// and Rect.contains leaves that edge out, so the tap goes half the marker's height up, to
		// its middle.
		float y = (float) (view.getHeight() / 2 - (point.getLatitudeE6() - view.getMapCenter().getLatitudeE6()) * scale)
				- map.getResources().getDrawable(R.drawable.img_orange_pin_selected).getIntrinsicHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// DOWN and UP at one spot stay within the touch slop, so MapView treats them as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		View balloon = view.getChildAt(view.getChildCount() - 1);
		// A tap that hits no item only hides an existing balloon, so visibility tells a miss from
		// a hit.
		assertEquals("a balloon over the tapped pin", View.VISIBLE, balloon.getVisibility());
		return balloon;
	}
}
