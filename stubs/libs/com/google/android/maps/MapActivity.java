/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps API v1 add-on (maps.jar),
 * which no registry serves: the Activity a MapView lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the activity shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
