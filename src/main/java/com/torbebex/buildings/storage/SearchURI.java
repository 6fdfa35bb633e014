/*
 * Defines the search constants: a provider URI under "search", plus endpoints and MIME types with
 * the same values BuildingsURI uses for its listing.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class SearchURI {
	public static final String PATH_SEARCH = "search";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).build();

	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api-2/buildings.json";
	public static final String METHOD_URL = "http://backend.example/api-2/buildings.json";
	
	/**
	 * Resolves to the same strings as BuildingsURI.CONTENT_TYPE and CONTENT_TYPE_BUILDING, so
	 * search results share the building MIME types, and only the provider path tells the two
	 * apart.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.building";
	public static final String CONTENT_TYPE_BUILDING = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.torbebex.building";
	
}
