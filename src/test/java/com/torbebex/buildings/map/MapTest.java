package com.torbebex.buildings.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.other.MainActivity;

@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapTest extends AppTestBase {

	@Test
	public void explore() {
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		ListActivity nearby = (ListActivity) tab(main, "nearby");
		deviceAt(51.5074, -0.1278);
		waitFor("rows", () -> nearby.getListAdapter() != null && nearby.getListAdapter().getCount() > 0);
		nearby.onOptionsItemSelected(new RoboMenuItem(R.id.map_view));
		OBMapActivity map = (OBMapActivity) follow(nearby);
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		ItemizedOverlay<?> o = (ItemizedOverlay<?>) mv.getOverlays().get(0);
		System.out.println("MAP " + mv.getWidth() + "x" + mv.getHeight() + " zoom " + mv.getZoomLevel() + " centre " + mv.getMapCenter() + " pins " + o.size());
		for (int i = 0; i < o.size(); i++) System.out.println("PIN " + o.getItem(i).getTitle() + " " + o.getItem(i).getSnippet() + " " + o.getItem(i).getPoint());
	}
}
