/*
 * Defines the constants for two people's choice building lists. They share one provider URI under
 * "waf_inside" and one multi-row MIME type.
 */
package com.torbebex.buildings.storage;

import android.content.ContentResolver;
import android.net.Uri;

public class WAFINSIDE_URI {
	public static final String PATH_WAF_INSIDE = "waf_inside";
	public static final Uri CONTENT_URI = BuildingsContentProvider.CONTENT_URI.buildUpon().appendPath(PATH_WAF_INSIDE).build();

	/**
	 * Differs from METHOD_URL_INSIDE only in the peoples_choice_section value. Because it already
	 * has a query, further parameters need "&".
	 */
	public static final String METHOD_URL_WAF = "http://backend.example/api-2/buildings.json?peoples_choice_section=waf";

	public static final String METHOD_URL_INSIDE = "http://backend.example/api-2/buildings.json?peoples_choice_section=inside";
	
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.torbebex.waf_inside";

}
