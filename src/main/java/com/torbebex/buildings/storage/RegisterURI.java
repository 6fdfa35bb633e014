/*
 * Defines the registration constants: a provider URI under "register", a staging and production
 * endpoint pair, an alias of the provider URI, and a single-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class RegisterURI {
	public static final String PATH_REGISTER = "register";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_REGISTER).build();
	
	public static final String METHOD_URL_DEBUG = "https://staging.backend.example/api-2/users.json";
	public static final String METHOD_URL = "https://backend.example/api-2/users.json";
	/**
	 * Refers to the same Uri object as CONTENT_URI, so either name matches the same requests.
	 */
	public static final Uri REGISTER_URI = CONTENT_URI;
	
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.torbebex.register";
}
