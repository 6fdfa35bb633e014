/*
 * Defines the collection constants: a provider URI under "collections", a staging and production
 * endpoint pair, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class CollectionURI {
	public static final String PATH_COLLECTIONS = "collections";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_COLLECTIONS).build();
	
	/**
	 * Has no ".json" suffix and no trailing slash, so anything added after it must supply its own
	 * separator.
	 */
	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api/collections";
	public static final String METHOD_URL = "http://backend.example/api/collections";

	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.collection";
}
