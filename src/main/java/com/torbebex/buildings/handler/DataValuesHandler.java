/*
 * Saves one page of data values without removing earlier ones. The total from the response is
 * written to the manager's TOTAL_NUM_RECORDS field, and its PAGE_COUNT is advanced once per
 * handled page. JSON errors become DataFormatException, database errors are rewrapped as
 * DBException, and data value observers are notified whether or not the page was stored.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.DataValueManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.DataValue;
import com.torbebex.buildings.storage.DataValuesURI;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataValuesHandler{
	
	private static final String TAG = DataValuesHandler.class.getSimpleName();
	
	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state, HashMap<String, String> getParams) throws DataFormatException, DBException{
		try {
			JSONArray results = response.getJSONArray(DataValue.GET_RESPONSE_COLUMNS.RESULT.getName());
			// Reads the count under the Building column name with optInt, which yields 0 when the
			// key is absent or not numeric, so a missing count sets the total to 0 instead of
			// failing.
			DataValueManager.getInstance().TOTAL_NUM_RECORDS = response.optInt(Building.GET_RESPONSE_COLUMNS.COUNT.getName());
			for(int i =0; i < results.length(); i++){
				DataValue dataValue = new DataValue(results.getJSONObject(i));
				DataValueManager.getInstance().saveDataValue(dataValue);
			}
			// Advanced after all values are saved, including for an empty page; a failure partway
			// leaves it unchanged.
			DataValueManager.getInstance().PAGE_COUNT++;
			Log.d(TAG , results.length()+" data values processed");
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		} catch (DBException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(DataValuesURI.CONTENT_URI, null);
		}
	}
}
