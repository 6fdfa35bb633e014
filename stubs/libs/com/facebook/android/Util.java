/*
 * Stand-in for com.facebook.android.Util of the old Facebook Android SDK: only parseJson, which
 * reads an answer of Facebook.request.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph answer; an answer holding an "error" object becomes a FacebookError with its
	 * message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// The SDK also treats error_code, error_msg and a bare false answer as errors; only error
		// is checked here.
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
