/*
 * Holds the constants for authentication: a provider URI one path segment below
 * BuildingsContentProvider.CONTENT_URI, a staging and a production endpoint for the same call, and
 * a single-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class AuthenticationURI {
	public static final String PATH_AUTHENTICATE = "authentication";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_AUTHENTICATE).build();
	
	public static final String METHOD_URL_DEBUG = "https://staging.backend.example/api-2/auth.json";
	public static final String METHOD_URL = "https://backend.example/api-2/auth.json";
	
	/**
	 * Resolves to "vnd.android.cursor.item/vnd.torbebex.authentication", a single-row type.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.torbebex.authentication";
	
	/**
	 * Refers to the same Uri object as CONTENT_URI, so matching a request against either gives the
	 * same result.
	 */
	public static final Uri AUTHENTICATE_URI = CONTENT_URI;
}
