/*
 * Defines the comment constants: a provider URI under "comments", a multi-row MIME type, and a
 * staging and production endpoint pair.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class CommentURI {
	public static final String PATH_COMMENTS = "comments";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_COMMENTS).build();
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.comment";
	
	/**
	 * Holds the same string as CheckInURI.METHOD_URL_DEBUG; the trailing slash lets a building
	 * segment be appended directly.
	 */
	public final static String METHOD_URL_DEBUG =   "https://staging.backend.example/api-2/buildings/";
	public final static String METHOD_URL =   "https://backend.example/api-2/buildings/";
	
}
