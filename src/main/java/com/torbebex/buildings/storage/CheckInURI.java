/*
 * Defines the check-in constants: a provider URI one segment below the provider's base, a staging
 * and production endpoint pair, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class CheckInURI {
	public static final String PATH_CHECKIN = "checkin";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_CHECKIN).build();
	
	/**
	 * Ends with a slash, so a caller's concatenated segment lands directly below "buildings/".
	 */
	public final static String METHOD_URL_DEBUG =   "https://staging.backend.example/api-2/buildings/";
	public final static String METHOD_URL =   "https://backend.example/api-2/buildings/";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.checkin";
	
}
