/*
 * Collects the building constants: a provider URI under "buildings", a staging and production pair
 * for the listing call, list and item MIME types, and a second endpoint pair for per-building
 * paths.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class BuildingsURI {
	public static final String PATH_BUILDINGS = "buildings";
	public static final String PATH_BUILDING = "building";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_BUILDINGS).build();
	
	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api-2/buildings.json";
	public static final String METHOD_URL = "http://backend.example/api-2/buildings.json";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.building";
	/**
	 * Shares the "vnd.torbebex.building" subtype with CONTENT_TYPE and differs only in the
	 * cursor.item base, so the two types tell one building apart from a list.
	 */
	public static final String CONTENT_TYPE_BUILDING = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.torbebex.building";
	
	/**
	 * Ends with a slash, so appending a segment such as an identifier yields a path one level
	 * below "buildings/".
	 */
	public static final String CLEAN_METHOD_URL_DEBUG = "http://staging.backend.example/api-2/buildings/";
	public static final String CLEAN_METHOD_URL = "http://backend.example/api-2/buildings/";

}
