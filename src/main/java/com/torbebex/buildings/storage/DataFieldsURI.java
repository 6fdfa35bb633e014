/*
 * Defines the data-field constants: a provider URI under "data_fields", a staging and production
 * pair for the listing call, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class DataFieldsURI {
	public static final String PATH_DATA_FIELDS = "data_fields";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_DATA_FIELDS).build();
	
	/**
	 * Ends in ".json", unlike the slash-terminated base in DataValuesURI that shares its
	 * "data_fields" path.
	 */
	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api-2/data_fields.json";
	public static final String METHOD_URL = "http://backend.example/api-2/data_fields.json";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.datafield";

}
