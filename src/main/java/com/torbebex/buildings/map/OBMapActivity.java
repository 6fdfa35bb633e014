package com.torbebex.buildings.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.NearbyBuildingsManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.UIUtils;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A map object containing a Google map along with markers for desired locations. Must contain exactly one map per
 * activity.
 * 
 */
public class OBMapActivity extends MapActivity implements OnBalloonClickListener, ErrorHandlingInterface {

	/**
	 * Used as the log tag for every message from this screen.
	 */
	private final static String TAG = OBMapActivity.class.getSimpleName();

	/**
	 * Intent extra key. Its value picks which cursor getPinData loads pins from.
	 */
	public static final String PARAM_SECTION     = "section";
	public static final String SECTION_BROWSE    = "section_browse";
	public static final String SECTION_PROFILE   = "section_profile";
	public static final String SECTION_FAVOURITES= "section_favourites";
	public static final String SECTION_NEARBY    = "section_nearby";
	
	/**
	 * Intent extra key holding a long. It is only read when the section is not browse, nearby or
	 * favourites.
	 */
	public static final String PARAM_BUILDING_ID = "building_id";

	/**
	 * Stays null when the intent has no section extra.
	 */
	private String section;
	/**
	 * Stays 0 when the intent has no building id extra.
	 */
	private long buildingId;
	

	MapView mapView; // map view for use in google maps
	protected List<GeoPoint> points;
	protected Drawable marker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		// The helper's listener gets this activity attached, and onResume attaches it again each
		// time the screen returns.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);

		if(getIntent().hasExtra(PARAM_SECTION)) 
			section = getIntent().getStringExtra(PARAM_SECTION);

		if(getIntent().hasExtra(PARAM_BUILDING_ID))
			buildingId = getIntent().getLongExtra(PARAM_BUILDING_ID, 0);

		// Must run before setupOverlays, which reads mapView, marker and points.
		createMap();
		setupOverlays();
	}

	/**
	 * Gets a reference to the MapView from the XML layout and creates an empty list of points.
	 */
	public void createMap() {
		mapView = (MapView) findViewById(R.id.mapView);
		points = new LinkedList<GeoPoint>();

		// A Drawable has no bounds until they are set, so the marker gets its intrinsic size here.
		marker = getResources().getDrawable(R.drawable.img_orange_pin_selected);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// Level 12 is the starting zoom. It is kept when only one point is shown, because that
		// case only recentres the map.
		mapView.getController().setZoom(12);
		mapView.setBuiltInZoomControls(true);
	}

	protected void setupOverlays(){

		// getPinData runs while this argument is evaluated, so points is already filled when
		// setMapBoundsToPois reads it below.
		BuildingsOverlay buildingsLayer = new BuildingsOverlay(marker, getPinData());
		// The pin is anchored at its bottom centre, so offsetting the balloon by the pin height
		// puts it above the pin.
		buildingsLayer.setBalloonBottomOffset(marker.getIntrinsicHeight());
		mapView.getOverlays().add(buildingsLayer);

		this.setMapBoundsToPois(points, 0.1, 0.1);
	}
	/*
	 * function to load pins info
	 */
	public List<OverlayItem> getPinData() {
		Cursor c;
		List<OverlayItem> pins = null;
		
		try {
			// Any other section value, including SECTION_PROFILE, falls through to the
			// single-building lookup by buildingId.
			if(section.equals(SECTION_BROWSE))
				c = BuildingsManager.getInstance().getAllBuildings();
			else if(section.equals(SECTION_NEARBY))
				c = NearbyBuildingsManager.getInstance().getAllBuildings();
			else if(section.equals(SECTION_FAVOURITES))
				c = FavouritesManager.getInstance().getFavourites();
			else
				c = BuildingsManager.getInstance().getCursorBuildingByBuildingId(buildingId);

			// The cursor must expose the _id, title, location, latitude and longitude columns read
			// below.
			pins = new ArrayList<OverlayItem>();

			while(c.moveToNext()) {
				// The lists alias building_id as _id; the profile's cursor has both, _id being the row id.
				long bID    = c.getLong    (c.getColumnIndex(section.equals(SECTION_PROFILE) ? Building.BUILDING_CUR_COL.BUILDING_ID.getName() : "_id"));
				String bName    = c.getString  (c.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName()));
				String bAddress = c.getString  (c.getColumnIndex(Building.BUILDING_CUR_COL.LOCATION.getName()));
	
				double  latitude=c.getDouble(c.getColumnIndex(Building.BUILDING_CUR_COL.LAT.getName()));
				double  longitude=c.getDouble(c.getColumnIndex(Building.BUILDING_CUR_COL.LON.getName()));
	
				Log.d(TAG,"[PIN] id:"+bID+" Name:"+ bName +" - "+ latitude + " " + longitude );
	
				// Each row adds one pin and one point, so pins and points stay in the same order
				// and have the same count.
				pins.add(new BuildingItem(getPoint(latitude,longitude),bName, bAddress, bID));
	
				points.add(getPoint(latitude,longitude));
			}
			c.close();
		} catch (DBException e) {
			handleError(e);
		}

		// This is null when a DBException was handled, and BuildingsOverlay.size() then reports 0.
		return pins;
	}

	/**
	 * Converts a latitude/longitude pair in degrees to a GeoPoint object which will be used to
	 * identify specific GPS coordinates on the map
	 */
	protected GeoPoint getPoint(double lat, double lon) {
		// Degrees are scaled to microdegrees, and the cast truncates toward zero. For example,
		// 51.5 becomes 51500000.
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	/**
	 * center the map view on the results received, 
	 * according to the given padding
	 * 
	 * @param items      The GeoPoint items for every place in the search.
	 * @param hpadding   Padding added to the latitude span, as a fraction of that span.
	 * @param vpadding   Padding added to the longitude span, as a fraction of that span.
	 */

	public void setMapBoundsToPois(List<GeoPoint> items, double hpadding, double vpadding) {

		MapController mapController = mapView.getController();
		// With no point the map keeps its start; with one there is no span to zoom to, so the map
		// only centres on it.
		if(items.isEmpty())
			return;
		if(items.size()!=1){
			int lat;
			int lon;
			int minLat = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLon = Integer.MIN_VALUE;

			for (GeoPoint item : items) {
				lat = item.getLatitudeE6();
				lon = item.getLongitudeE6();

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			// Each min bound is padded using the span after its max bound was already widened.
			// Example: latitudes 51000000 to 51200000 with 0.1 give max 51220000 and min 50978000.
			maxLat = maxLat + (int) ((maxLat - minLat) * hpadding);
			minLat = minLat - (int) ((maxLat - minLat) * hpadding);
			maxLon = maxLon + (int) ((maxLon - minLon) * vpadding);
			minLon = minLon - (int) ((maxLon - minLon) * vpadding);

			// Zooms out just enough to fit the padded spans, then centres on the middle of the
			// box.
			mapController.zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));
			mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
		}
		else{
			mapController.animateTo(items.get(0));
		}
	}

	/**
	 * No route is displayed on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * A custom overlay extending the default Marker overlay class
	 */

	private class BuildingsOverlay extends BalloonItemizedOverlay<OverlayItem> {

		private Drawable marker = null;
		private List<OverlayItem> items;

		public BuildingsOverlay(Drawable marker, List<OverlayItem> items) {
			// The base balloon overlay needs the MapView it will open balloons on.
			super(marker, mapView);
			this.marker = marker;
			boundCenterBottom(this.marker);
			this.items = items;
			// populate() calls size() and createItem(), so it must come after items is assigned.
			populate();
		}

		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The shadow flag is always passed as false, so no pin shadow is drawn.
			super.draw(canvas, mapView, false);
		}

		@Override
		public int size() {
			return items != null ? items.size() : 0;
		}

		@Override
		protected boolean onBalloonTap(int index, OverlayItem item) {

			// Every item in this overlay is created by getPinData as a BuildingItem, so the cast
			// holds.
			BuildingItem sItem= (BuildingItem)item;

			Log.d(TAG,"[SELECTED PIN] id:"+sItem.getBuildingID()+" Name:"+ sItem.getTitle() );
			Intent i = new Intent(OBMapActivity.this, BuildingProfileActivityV2.class);
			// The id is put as an int extra, so the profile screen must read it with getIntExtra.
			i.putExtra(PARAM_BUILDING_ID, (int) sItem.getBuildingID());
			OBMapActivity.this.startActivity(i);
			
			// Returning true marks the tap as handled.
			return true;
		}
	}
	/**
	 * Pairs an overlay item with the building id it was built from.
	 */
	class BuildingItem extends OverlayItem {

		private long buildingID;

		BuildingItem(GeoPoint pt, String name, String snippet,long buildingID) {
			super(pt, name, snippet);
			setBuildingID(buildingID);
		}

		public void setBuildingID(long buildingID) {
			this.buildingID = buildingID;
		}

		public long getBuildingID() {
			return buildingID;
		}
	}

	/**
	 * Inner class that provides location listener callback functionality for the map.  Please note that at present,
	 * location via GPS is not implemented.
	 */
	public class GeoUpdateHandler implements LocationListener {

		public void onLocationChanged(Location location) {
			int lat = (int) (location.getLatitude() * 1E6);
			int lng = (int) (location.getLongitude() * 1E6);
			GeoPoint latlng = new GeoPoint(lat, lng);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	@Override
	public void onBalloonClick(int overlayIndex) {
		Toast.makeText(this, "onBalloonTap for overlay index " +overlayIndex, Toast.LENGTH_LONG).show();

	}

	@Override
	public void handleError(Throwable e) {

		Log.d(TAG, "this is in the OBMapActivity");
		e.printStackTrace();
		// The dialog cannot be cancelled, and its OK button finishes the activity.
		createAlertDialog(e.getLocalizedMessage());

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,".onDestroy");
		
		// Unbinds from the service before the activity is torn down.
		RestfulServiceHelper.getInstance().unbindService(this);
		super.onDestroy();
	}

	private void createAlertDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(message).setNeutralButton(
		    R.string.exc_ok, new DialogInterface.OnClickListener() {

			    public void onClick(final DialogInterface dialog, final int id) {

				    dialog.dismiss();
				    finish();
			    }
		    });
		AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	public void onResume(){
		super.onResume();
		AnalyticsTrackerManager.getInstance().trackPageView("/Map");
		RestfulServiceHelper.getInstance().getListener().attach(this);
	}

	public void onHomeClick(View v) {

		UIUtils.goHome(this);
	}
}
