package com.torbebex.buildings.handler;

import android.content.Context;

import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.storage.CheckInURI;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import org.json.JSONObject;

/**
 * CheckinHandler handles the JSON response for checkin by  
 * notifying observers of the checkin URI
 * 
 */
public class CheckinHandler {
	
	private static final String TAG = CheckinHandler.class.getSimpleName();
	/**
	 * The response body is never read. Every call just notifies observers of CheckInURI so they
	 * re-query.
	 */
	public static void handleResponse(JSONObject responseObject,Context context,String requestURL,int recordState) throws DataFormatException, DBException {
		
		context.getContentResolver().notifyChange(CheckInURI.CONTENT_URI, null);
	}
	
}
