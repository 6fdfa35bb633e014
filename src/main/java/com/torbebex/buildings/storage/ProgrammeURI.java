/*
 * Defines the programme constants: a provider URI under "programme", a staging and production
 * endpoint pair, and a multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class ProgrammeURI {
	public static final String PATH_PROGRAMME = "programme";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_PROGRAMME).build();

	public static final String METHOD_URL_DEBUG = "http://staging.backend.example/api/programme";
	public static final String METHOD_URL = "http://agency.example/api/programme";
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.programme";
}
