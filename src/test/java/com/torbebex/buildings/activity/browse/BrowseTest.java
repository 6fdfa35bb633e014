/*
 * Drives the buildings tab of the launched app under Robolectric and checks the list it builds
 * from ReplacementServer's data. Each test places the device or stores a manual location, opens
 * the "buildings" tab through launchToMain and tab, and polls with waitFor until the rows arrive,
 * since loading runs off the test thread. The static helpers read rows by asking the adapter for
 * fresh views, so every check sees what the adapter would draw now. Tests that change
 * ReplacementServer's static state through reflection or its static calls do so before the tab is
 * opened, so the first request already sees it.
 */
package com.torbebex.buildings.activity.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.replacement.ReplacementServer;

public class BrowseTest extends AppTestBase {

	/**
	 * The list is looked up again on each call, so helpers keep working after the activity swaps
	 * its adapter.
	 */
	private static ListView list(Activity browse) {
		return (ListView) browse.findViewById(android.R.id.list);
	}

	private static View row(Activity browse, int position) {
		// Passing null as the recycled view makes the adapter build a new row, so no text or image
		// left over from an earlier binding is read.
		return list(browse).getAdapter().getView(position, null, list(browse));
	}

	/** Titles of the building rows shown (the featured row and the footer have none). */
	private static List<String> titles(Activity browse) {
		List<String> out = new ArrayList<String>();
		// The adapter is checked on every pass because it can still be null before the first page
		// arrives; titles then returns an empty list instead of throwing.
		for (int i = 0; list(browse).getAdapter() != null && i < list(browse).getAdapter().getCount(); i++) {
			TextView t = (TextView) row(browse, i).findViewById(R.id.buildingTitle);
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void browseShowsRowsInTheChosenUnitAndTheFeaturedStrip() {
		// With the device here and miles as the unit, the Clerkenwell row is expected to read 1.20
		// miles below.
		deviceAt(51.5076, -0.0994);
		Activity browse = tab(launchToMain(), "buildings");
		// Polling needs both conditions: the building rows can be counted before the featured
		// strip has been filled in.
		waitFor("the featured strip", () -> titles(browse).size() == 7
				&& text(row(browse, 0), R.id.featured_building_title1).length() > 0);

		View featured = row(browse, 0);
		// The fourth title is empty: only three featured buildings are shown, and the last tile is
		// left blank.
		assertEquals(Arrays.asList("Thames Light Gallery", "Canary Wharf Pavilion", "Sagrera Library", ""),
				Arrays.asList(text(featured, R.id.featured_building_title1), text(featured, R.id.featured_building_title2),
						text(featured, R.id.featured_building_title3), text(featured, R.id.featured_building_title4)));
		View clerkenwell = row(browse, 2);
		assertEquals("Tom Reddish, Holloway Reddish Architects", text(clerkenwell, R.id.buildingArchitect));
		assertEquals("1.20 miles", text(clerkenwell, R.id.buildingDistance));
		assertEquals("40 Amwell Street, London EC1", text(clerkenwell, R.id.buildingAddress));
		assertEquals("http://api.example/img/b/2/140x140.png", clerkenwell.findViewById(R.id.buildingHeaderImage).getTag());
		assertFalse(((CheckBox) clerkenwell.findViewById(R.id.buildingCollections)).isChecked());
		// everything fits on one page: no "load more"
		assertEquals(0, list(browse).getFooterViewsCount());

		// The unit preference is read when a row is bound, so the row is rebuilt; 1.20 miles times
		// about 1.609 gives 1.93 km.
		PreferenceManager.getDefaultSharedPreferences(browse).edit().putString("pref_key_units", "kilometers").commit();
		assertEquals("1.93 km", text(row(browse, 2), R.id.buildingDistance));

		// The click goes to the third tile's layout, not its title, and is expected to open the
		// profile of building 5.
		featured.findViewById(R.id.featured_layout_3).performClick();
		Intent tile = nextStarted(browse);
		assertEquals(BuildingProfileActivityV2.class.getName(), tile.getComponent().getClassName());
		assertEquals(5, tile.getIntExtra("building_id", 0));
		// performItemClick passes position 2 and its item id, as a real tap would, and the profile
		// opened is for building 2.
		list(browse).performItemClick(clerkenwell, 2, list(browse).getItemIdAtPosition(2));
		assertEquals(2, nextStarted(browse).getIntExtra("building_id", 0));
	}

	/** The server holds copies of building 1 under ids 100, 101, ... as well. */
	@SuppressWarnings("unchecked")
	private static void moreBuildings(int n) throws Exception {
		// The static field is read through reflection, which is why get is called with null.
		Field f = ReplacementServer.class.getDeclaredField("buildings");
		f.setAccessible(true);
		Map<Integer, JSONObject> buildings = (Map<Integer, JSONObject>) f.get(null);
		for (int i = 0; i < n; i++) {
			// Building 1 is copied through its JSON text so each copy is a separate object; then
			// only its id and title change, for example id 107 and title "Copy 7".
			buildings.put(100 + i, new JSONObject(buildings.get(1).toString()).put("id", 100 + i).put("title", "Copy " + i));
		}
	}

	@Test
	public void aFirstFixIsAwaitedThenLoadMoreAddsTheNextPage() throws Exception {
		// Fifteen copies plus the usual seven buildings make 22, which is more than one page.
		moreBuildings(15);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE);
		// The network provider is on but has no fix yet, so the tab must show its waiting dialog
		// and no rows.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity browse = tab(launchToMain(), "buildings");
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, titles(browse).size());
		// The first fix only arrives now; the first page holds 15 buildings and the footer then
		// loads the other 7.
		deviceAt(41.4213, 2.1893);
		waitFor("the first page", () -> titles(browse).size() == 15);

		assertEquals("0.00 miles", text(row(browse, 5), R.id.buildingDistance));
		View footer = row(browse, list(browse).getAdapter().getCount() - 1);
		assertEquals(browse.getString(R.string.lbl_list_load_more), text(footer, R.id.footer_list_text));
		footer.performClick();
		waitFor("the second page", () -> titles(browse).size() == 22);
		// Once all 22 buildings are loaded the footer is removed, so no further page can be asked
		// for.
		assertEquals(0, list(browse).getFooterViewsCount());
	}

	@Test
	public void aManualLocationListComesBackAfterAStopAndLetsTheProviderGoWhenClosed() {
		// With automatic location off, the stored latitude and longitude are used, so rows load
		// even though the provider never gives a fix.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_auto_location", false).putString("pref_key_latitude", "51.5076")
				.putString("pref_key_longitude", "-0.0994").commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // no fix yet
		// the tab kept by its controller, so that it can be stopped and closed
		android.app.TabActivity main = launchToMain();
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("buildings")).getContentAsIntent();
		// The tab is built through its own controller from the tab spec's intent, so that the test
		// can later run it through stop, restart and destroy.
		ActivityController<BuildingsTabActivity> c = Robolectric.buildActivity(BuildingsTabActivity.class, content);
		// Setting the parent makes the activity behave as a child of the tab host, as it would
		// when started by the tab.
		shadowOf(c.get()).setParent(main);
		Activity browse = c.setup().get();
		waitFor("the featured strip", () -> titles(browse).size() == 7
				&& text(row(browse, 0), R.id.featured_building_title1).length() > 0);

		managedCursorsOpen(browse);
		// After a full stop and restart the same rows and featured titles must be shown again
		// without a new wait.
		c.pause().stop().restart().start().resume();
		assertEquals("Thames Light Gallery", text(row(browse, 0), R.id.featured_building_title1));
		assertEquals(7, titles(browse).size());

		c.pause().stop().destroy();
		// Destroying the tab must unregister every location listener it added to the
		// LocationManager.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void aPictureWhoseDownloadBrokeOffIsDownloadedAgain() {
		// The next download of Clerkenwell's header picture is broken off part way, so the row
		// first gets no usable picture.
		ReplacementServer.breakOffNext("/img/b/2/140x140.png");
		deviceAt(51.5076, -0.0994);
		Activity browse = tab(launchToMain(), "buildings");
		// A row made afresh shows the picture at once when it is held in memory, and asks for it when not.
		waitFor("the whole picture in the second row", () -> titles(browse).size() == 7 && wholePicture(row(browse, 2)));
	}

	/** Whether a row's header image shows a 140x140 bitmap with its last pixel drawn. */
	private static boolean wholePicture(View row) {
		// Anything other than a BitmapDrawable, such as a placeholder, counts as no picture yet.
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(R.id.buildingHeaderImage)).getDrawable();
		if (!(d instanceof android.graphics.drawable.BitmapDrawable)) {
			return false;
		}
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
		// The bottom-right pixel at 139,139 is the last one decoded, so its full alpha tells a
		// whole picture from one cut short.
		return b.getWidth() == 140 && b.getHeight() == 140 && android.graphics.Color.alpha(b.getPixel(139, 139)) == 255;
	}
}
