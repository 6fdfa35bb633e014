/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps API v1 add-on (maps.jar),
 * which no registry serves: something drawn over a MapView that may take taps on it.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Called by the MapView each time it draws.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by the MapView for a tap at point p; true if this overlay handled it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
