/*
 * Checks the order and paging of the Nearby tab. nearbyAt places the device, opens the tab and
 * waits for its rows and dialog to settle. column reads one text view from every row the adapter
 * builds. moreBuildings grows the server's building table by reflection, before the launch reads
 * it.
 */
package com.torbebex.buildings.activity.nearby;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.replacement.ReplacementServer;

/** J10: the Nearby tab lists the buildings nearest the device first. */
public class NearbyTest extends AppTestBase {

	private static NearbyTabActivity nearbyAt(double lat, double lon) {
		// The position is set before and after launching, so the tab gets it either way.
		deviceAt(lat, lon);
		NearbyTabActivity nearby = (NearbyTabActivity) tab(launchToMain(), "nearby");
		deviceAt(lat, lon);
		// (the rows may show before the screen has taken the whole page and closed its dialog)
		waitFor("the nearby list", () -> nearby.getListAdapter() != null && nearby.getListAdapter().getCount() > 0
				&& !ShadowDialog.getLatestDialog().isShowing());
		return nearby;
	}

	/** The text of the given view in each row, as the list draws it. */
	private static List<String> column(NearbyTabActivity nearby, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < nearby.getListAdapter().getCount(); i++) {
			// getView with no view to reuse builds each row fresh, so rows off screen are read
			// too.
			texts.add(((TextView) nearby.getListAdapter().getView(i, null, nearby.getListView()).findViewById(id)).getText().toString());
		}
		return texts;
	}

	@Test
	public void nearestFirstInTheChosenUnitAndRefreshFollowsTheDevice() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_units", "kilometers").commit();
		NearbyTabActivity nearby = nearbyAt(51.5074, -0.1278); // Trafalgar Square
		assertEquals(Arrays.asList("Thames Light Gallery", "Clerkenwell Housing Court", "Hackney Timber School",
				"Canary Wharf Pavilion", "Sagrera Library", "Poblenou Media Hub", "Montjuic Sports Hall"),
				column(nearby, R.id.buildingTitle));
		// Worked number: 1.224 miles × 1.609 ≈ 1.97 km, shown with two decimals and the kilometre
		// unit stored in preferences.
		assertEquals("1.97km", column(nearby, R.id.buildingDistance).get(0)); // 1.224 miles from the server

		deviceAt(41.3870, 2.1701); // the device is now in Barcelona: Refresh locates it again
		// Refresh looks the device up again, and the list is rebuilt around the new position.
		nearby.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		deviceAt(41.3870, 2.1701);
		waitFor("the list around the new place", () -> column(nearby, R.id.buildingTitle).size() == 7 // (all stored)
				&& column(nearby, R.id.buildingTitle).get(0).equals("Poblenou Media Hub"));
		assertEquals(Arrays.asList("Poblenou Media Hub", "Montjuic Sports Hall", "Sagrera Library"),
				column(nearby, R.id.buildingTitle).subList(0, 3));
	}

	@Test
	public void loadMoreAppendsTheNextPageUntilAllAreShown() throws Exception {
		moreBuildings(20);
		NearbyTabActivity nearby = nearbyAt(51.5074, -0.1278);
		ListView list = nearby.getListView();
		// The first page holds 15 rows: the seven stored buildings plus Hall 8 to Hall 15, the
		// nearer ones coming first.
		assertEquals(15, nearby.getListAdapter().getCount());
		assertEquals("Hall 15", column(nearby, R.id.buildingTitle).get(14));
		assertEquals(1, list.getFooterViewsCount());

		((HeaderViewListAdapter) list.getAdapter()).getView(15, null, list).performClick(); // "load more"
		// The second page adds Hall 16 to Hall 20, making 20 in all. With nothing left to load,
		// the footer is removed.
		waitFor("the second page, the last", () -> nearby.getListAdapter().getCount() == 20 && list.getFooterViewsCount() == 0);
		assertEquals("Hall 20", column(nearby, R.id.buildingTitle).get(19));
		assertEquals(0, list.getFooterViewsCount());
		managedCursorsOpen(nearby);
	}

	/** The server holds buildings 8..upTo as well: copies of the last one, each further south. */
	@SuppressWarnings("unchecked")
	private static void moreBuildings(int upTo) throws Exception {
		// The server's map is a private static field, reached by reflection and read with a null
		// target.
		Field f = ReplacementServer.class.getDeclaredField("buildings");
		f.setAccessible(true);
		synchronized (ReplacementServer.class) {
			Map<Integer, JSONObject> buildings = (Map<Integer, JSONObject>) f.get(null);
			for (int id = 8; id <= upTo; id++) {
				// Each copy is parsed from building 7's JSON text, so it is a separate object.
				// Latitude 41.0 − id × 0.1 runs from 40.2 for Hall 8 to 39.0 for Hall 20, each
				// further south than the last.
				buildings.put(id, new JSONObject(buildings.get(7).toString()).put("id", id).put("title", "Hall " + id)
						.put("lat", 41.0 - id * 0.1));
			}
		}
	}
}
