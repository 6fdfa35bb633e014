package com.torbebex.buildings.activity.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.other.MainActivity;

public class BrowseTest extends AppTestBase {

	/** Titles of the building rows the list shows (the featured row and the footer left out). */
	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(R.id.buildingTitle);
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void browseShowsBuildingsAndFeatured() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		deviceAt(51.5076, -0.0994);
		MainActivity main = launchToMain();
		Activity browse = tab(main, "buildings");
		ListView list = (ListView) browse.findViewById(android.R.id.list);
		waitFor("the list", () -> list.getAdapter() != null && titles(list).size() == 7);
		System.out.println("TITLES " + titles(list));
		long t0 = System.currentTimeMillis(); waitFor("featured", () -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.featured_building_title1)).getText().length() > 0);
		System.out.println("FEATWAIT " + (System.currentTimeMillis() - t0));
		View f = list.getAdapter().getView(0, null, list);
		for (int id : new int[] { R.id.featured_building_title1, R.id.featured_building_title2, R.id.featured_building_title3, R.id.featured_building_title4 })
			System.out.println("FEAT " + ((TextView) f.findViewById(id)).getText());
		for (int i = 1; i < 8; i++) {
			View r = list.getAdapter().getView(i, null, list);
			System.out.println("ROW " + ((TextView) r.findViewById(R.id.buildingTitle)).getText() + " | " + ((TextView) r.findViewById(R.id.buildingArchitect)).getText() + " | " + ((TextView) r.findViewById(R.id.buildingDistance)).getText() + " | " + ((TextView) r.findViewById(R.id.buildingAddress)).getText() + " | " + r.findViewById(R.id.buildingHeaderImage).getTag()+ " | " + ((android.widget.ImageView) r.findViewById(R.id.buildingHeaderImage)).getDrawable());
		}
		System.out.println("FOOTERS " + list.getFooterViewsCount() + " count " + list.getCount());
	}
}
