/*
 * Defines the map-building constants: a provider URI under "map_buildings", a single production
 * endpoint, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class MapBuildingsURI {
	public static final String PATH_MAP = "map_buildings";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_MAP).build();

	/**
	 * Holds the same string as NearbyURI.GET_METHOD_URL.
	 */
	public static final String METHOD_URL = "http://backend.example/api/buildings";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.mapbuilding";

}
