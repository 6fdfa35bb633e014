/*
 * Defines the media constants: a provider URI under "media", a slash-terminated staging and
 * production endpoint pair, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class MediaURI {
	public static final String PATH_MEDIA = "media";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_MEDIA).build();
	

	/**
	 * Ends with a slash, so a building segment can be concatenated directly.
	 */
	public final static String METHOD_URL_DEBUG =   "http://staging.backend.example/api-2/buildings/";
	public final static String METHOD_URL =   "http://backend.example/api-2/buildings/";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.media";

}
