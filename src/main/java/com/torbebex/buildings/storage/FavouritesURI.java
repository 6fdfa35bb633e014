/*
 * Defines the favourites constants: a provider URI under "favourites", a multi-row MIME type, and
 * three staging and production endpoint pairs, one each for adding, removing and fetching
 * favourites.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class FavouritesURI {
	public final static String PATH_FAVOURITES = "favourites";
	public final static Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_FAVOURITES).build();
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.favourite";

	/**
	 * Names the collection path itself, with no trailing slash and no ".json" suffix.
	 */
	public final static String POST_ADD_METHOD_URL_DEBUG = "https://staging.backend.example/api-2/me/favorites";
	public final static String POST_ADD_METHOD_URL =   "https://backend.example/api-2/me/favorites";
	
	/**
	 * Same path as the add endpoint plus a trailing slash, so a segment such as an identifier can
	 * be concatenated directly.
	 */
	public final static String POST_REMOVE_METHOD_URL_DEBUG = "https://staging.backend.example/api-2/me/favorites/";
	public final static String POST_REMOVE_METHOD_URL =   "https://backend.example/api-2/me/favorites/";
	
	/**
	 * The fetch endpoint adds ".json" to the same path the add and remove endpoints use.
	 */
	public final static String GET_METHOD_URL_DEBUG =   "https://staging.backend.example/api-2/me/favorites.json";
	public final static String GET_METHOD_URL =   "https://backend.example/api-2/me/favorites.json";
}
