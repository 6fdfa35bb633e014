/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps API v1 add-on
 * (maps.jar), which no registry serves: sets the centre and zoom level of its MapView (at once,
 * without animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * The Maps API's setZoom returns the new zoom level; this one returns nothing.
	 */
	public void setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
	}

	/**
	 * Picks the closest zoom level at which the spans (in microdegrees) fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (latSpanE6 * MapView.pixelsPerMicroDegree(zoom) > height || lonSpanE6 * MapView.pixelsPerMicroDegree(zoom) > width)) {
			zoom--;
		}
		mapView.setZoomLevel(zoom);
	}

	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}
}
