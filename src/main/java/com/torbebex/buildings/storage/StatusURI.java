/*
 * Defines the status constants: a provider URI under "status", two endpoint strings, and a
 * multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class StatusURI {
	public static final String PATH_STATUS = "status";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_STATUS).build();

	public static final String METHOD_URL_DEBUG = "http://backend.example/api/status";
	public static final String METHOD_URL = "http://agency.example/api/status";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.status";
}
