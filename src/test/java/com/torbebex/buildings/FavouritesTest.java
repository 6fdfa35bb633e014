package com.torbebex.buildings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import com.torbebex.buildings.activity.browse.BuildingsTabActivity;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.waf.WAFINSIDEActivity;
import com.torbebex.replacement.ReplacementServer;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavouritesTest extends AppTestBase {

	private static CheckBox box(ListActivity list, long buildingId) {
		ListAdapter a = list.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItemId(i) == buildingId && a.getItemViewType(i) == 0) {
				return (CheckBox) a.getView(i, null, list.getListView()).findViewById(R.id.buildingCollections);
			}
		}
		throw new AssertionError("no row " + buildingId + " in " + list.getClass().getSimpleName() + " of " + a.getCount());
	}

	private static void shown(ListActivity l) {
		waitFor("rows of " + l.getClass().getSimpleName(), () -> l.getListAdapter() != null && l.getListAdapter().getCount() > 0);
	}

	@Test
	public void everyList() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit().putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		deviceAt(41.39, 2.17);
		MainActivity main = launchToMain();
		BuildingsTabActivity browse = (BuildingsTabActivity) tab(main, "buildings");
		deviceAt(41.39, 2.17);
		shown(browse);
		ListActivity nearby = (ListActivity) tab(main, "nearby");
		deviceAt(41.39, 2.17);
		shown(nearby);
		browse.onWAFButtonClick(null);
		WAFINSIDEActivity hub = (WAFINSIDEActivity) follow(browse);
		hub.onEntriesClick(null);
		ListActivity waf = (ListActivity) follow(hub);
		shown(waf);
		ListActivity search = (ListActivity) launch(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchManager.QUERY, "Barcelona"));
		deviceAt(41.39, 2.17);
		shown(search);
		ListActivity[] lists = { browse, nearby, waf, search };
		for (ListActivity l : lists) System.out.println("BEFORE " + l.getClass().getSimpleName() + " " + box(l, 5).isChecked());
		box(search, 5).performClick();
		waitFor("server", () -> !ReplacementServer.isFavourite("alice", 5));
		waitFor("dialog", () -> !latestAlert().isShowing());
		for (ListActivity l : lists) System.out.println("AFTER " + l.getClass().getSimpleName() + " " + box(l, 5).isChecked());
		box(waf, 1).performClick();
		waitFor("server", () -> ReplacementServer.isFavourite("alice", 1));
		waitFor("dialog", () -> !latestAlert().isShowing());
		for (ListActivity l : lists) System.out.println("AFTER2 " + l.getClass().getSimpleName() + " " + (l == search ? "-" : box(l, 1).isChecked()));
	}
}
