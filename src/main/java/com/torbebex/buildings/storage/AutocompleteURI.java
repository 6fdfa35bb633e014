/*
 * Groups the autocomplete constants: a provider URI made by appending "autocomplete" to the
 * provider's base URI, and a staging and production pair of endpoints for the same lookup.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class AutocompleteURI {
	public static final String PATH_AUTOCOMPLETE = "autocomplete";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_AUTOCOMPLETE).build();
	
	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api-2/autocomplete/architect.json";
	public static final String METHOD_URL = "http://backend.example/api-2/autocomplete/architect.json";
	
	/**
	 * Resolves to "vnd.android.cursor.dir/vnd.torbebex.autocomplete", a multi-row type.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.autocomplete";

}
