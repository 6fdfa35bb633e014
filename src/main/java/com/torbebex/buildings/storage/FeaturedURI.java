/*
 * Defines the featured-building constants: a provider URI under "featured", an endpoint pair that
 * filters the building list by a query parameter, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class FeaturedURI {
	public static final String PATH_FEATURED = "featured";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_FEATURED).build();
	
	/**
	 * Already carries "?featured=true", so any further parameter must be joined with "&", not "?".
	 */
	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api-2/buildings.json?featured=true";
	public static final String METHOD_URL = "http://backend.example/api-2/buildings.json?featured=true";
	
	public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.featured";
}
