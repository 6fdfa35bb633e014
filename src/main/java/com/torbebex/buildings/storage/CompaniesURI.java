/*
 * Defines the company constants: a provider URI under "companies", a staging and production
 * endpoint pair without a ".json" suffix, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class CompaniesURI {
	public static final String PATH_COMPANIES = "companies";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_COMPANIES).build();
	
	public static final String METHOD_URL_DEBUG =   "http://staging.backend.example/api/companies";
	public static final String METHOD_URL = "http://backend.example/api/companies";

	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.company";
}
