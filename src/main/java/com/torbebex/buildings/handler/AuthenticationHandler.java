/*
 * Reads the status field of an authentication reply and builds an Authentication from it. The
 * error message is null when the status is "OK" and fixed text otherwise. The result goes to the
 * AuthenticationManager singleton, then observers of the authentication URI are notified so they
 * can read it. A JSON read failure becomes a DataFormatException with a localized message.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.storage.AuthenticationURI;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthenticationHandler parses the JSON response for authentication and  
 * stores the result in the AuthenticationManager
 * 
 */
public class AuthenticationHandler {
	
	private static final String TAG = AuthenticationHandler.class.getSimpleName();
	
	public static void handleResponse(JSONObject responseObject,Context context,String requestURL,int recordState) throws DataFormatException {
		
		try {
			Authentication auth = null;
			// The match is exact and case-sensitive, so "ok" or "ERROR" take the failure branch. A
			// missing status key throws JSONException.
			if(responseObject.getString(Authentication.RESPONSE_COLUMNS.STATUS.getName()).equals("OK")) {
				Log.d(TAG,"Authentication successfull");
				auth = new Authentication(
								responseObject.getString(Authentication.RESPONSE_COLUMNS.STATUS.getName()), 
								null);
			} else {
				Log.d(TAG,"Authentication not successfull");
				auth = new Authentication(
								responseObject.getString(Authentication.RESPONSE_COLUMNS.STATUS.getName()),
								"Incorrect username or password");
			}
			// The result is stored before notifyChange so that observers woken by the notification
			// find it. If the JSON read fails, neither step runs.
			AuthenticationManager.getInstance().set(auth);
			context.getContentResolver().notifyChange(AuthenticationURI.CONTENT_URI, null);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// The JSONException is kept as the cause of the DataFormatException.
			String errorMsg = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(errorMsg,e);
		}
	}

}
