/*
 * Replaces the stored autocomplete suggestions with those in the response's result array. Old rows
 * are deleted first, then each array element becomes an Autocomplete saved through the
 * AutocompleteManager singleton. Observers of the autocomplete URI are notified whether parsing
 * and saving succeed or fail.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AutocompleteManager;
import com.torbebex.buildings.model.Autocomplete;
import com.torbebex.buildings.storage.AutocompleteURI;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AutocompleteHandler retrieves the JSON response for autocomplete search and  
 * push it in to DB
 * 
 */
public class AutocompleteHandler {

	private static final String TAG = AutocompleteHandler.class.getSimpleName();
	public static void handleResponse(JSONObject responseObject,Context context,String requestURL,int recordState) throws DataFormatException, DBException {
		
		JSONArray json = null;
		
		try {
			// Deletion runs before the result key is read. A response without the result array
			// therefore leaves the table empty rather than holding the previous suggestions.
			AutocompleteManager.getInstance().deleteAutocomplete();
			json = responseObject.getJSONArray(Autocomplete.GET_RESPONSE_COLUMNS.RESULT.getName());
			// An empty array saves nothing and logs "0 autocompletes processed". If element 3
			// fails to parse, elements 0 to 2 stay saved.
			for(int count = 0;count < json.length() ; count ++) {
				
				Autocomplete autocomplete = new Autocomplete(json.getJSONObject(count));
				AutocompleteManager.getInstance().saveAutocomplete(autocomplete);
				
			}
			Log.d(TAG,json.length() + " autocompletes processed");
			
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(errorMsg,e);
		} catch (DBException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(errorMsg,e);
		} finally {
			// This runs on success and on both exceptions, before the exception reaches the
			// caller.
			context.getContentResolver().notifyChange(AutocompleteURI.CONTENT_URI, null);
		}
	}
}
