/*
 * Defines the data-value constants: a provider URI under "values", an endpoint pair rooted at
 * "data_fields/", and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class DataValuesURI {
	public static final String PATH_VALUES = "values";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_VALUES).build();
	
	/**
	 * Ends with a slash, so a segment appended to it lands below "data_fields/".
	 */
	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api-2/data_fields/";
	public static final String METHOD_URL = "http://backend.example/api-2/data_fields/";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.datavalue";

}
