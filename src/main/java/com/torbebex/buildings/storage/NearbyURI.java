/*
 * Defines the nearby-building constants: a provider URI under "nearby", a staging and production
 * pair for one GET call, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class NearbyURI {
	public static final String PATH_NEARBY = "nearby";	

	public static final String GET_METHOD_URL = "http://backend.example/api/buildings";
	
	
	public static final String GET_METHOD_URL_DEBUG = "http://staging.backend.example/api/buildings";
	
	/**
	 * Declared after the endpoint strings, but the order has no effect because it depends only on
	 * PATH_NEARBY and the provider's base URI.
	 */
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_NEARBY).build();

	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.nearby";
}
