package com.torbebex.buildings.activity.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.other.MainActivity;

public class FiltersTest extends AppTestBase {

	/** The texts of a list's rows (building titles, or the single text of a value row). */
	private static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(R.id.buildingTitle);
			t = t != null ? t : (TextView) row.findViewById(android.R.id.text1);
			t = t != null ? t : (TextView) row.findViewById(R.id.filter_section_label);
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	/** Taps the list row showing the text, once it is there. */
	private static void pick(Activity a, String text) {
		waitFor(text, () -> rows(a).contains(text));
		ListView list = (ListView) a.findViewById(android.R.id.list);
		int pos = rows(a).indexOf(text);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		idle(java.time.Duration.ofMillis(100));
	}

	@Test
	public void draft() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		deviceAt(51.5076, -0.0994);
		MainActivity main = launchToMain();
		Activity browse = com.torbebex.buildings.AppTestBase.tab(main, "buildings");
		waitFor("the list", () -> rows(browse).size() == 7);
		click(browse, R.id.filter_button_id);
		Intent toFilters = nextStarted(browse);
		Activity filters = launch(toFilters);
		waitFor("data fields", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		System.out.println("ROWS " + rows(filters));
		pick(filters, "Programme");
		Intent toValues = nextStarted(filters);
		Activity values = launch(toValues);
		pick(values, "Museum");
		shadowOf(filters).receiveResult(toValues, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
		idle(java.time.Duration.ofMillis(100));
		ListView fl = (ListView) filters.findViewById(android.R.id.list);
		View prog = fl.getAdapter().getView(2, null, fl);
		System.out.println("TAGS " + ((android.view.ViewGroup) prog.findViewById(R.id.filter_tags_layout)).getChildCount());
		((FiltersActivity) filters).onFilterButtonClick(null);
		shadowOf(browse).receiveResult(toFilters, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		waitFor("filtered", () -> rows(browse).size() == 1);
		System.out.println("ROWS " + rows(browse));
	}
}
