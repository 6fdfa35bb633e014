/*
 * Replaces the whole stored set of data fields with the fields in the response. All records are
 * parsed into an array first; only then are the stored fields deleted and the array saved one by
 * one. JSON errors become DataFormatException, database errors are rewrapped as DBException with
 * the same parsing message, and data field observers are notified in every case. The request URL,
 * record state and parameters are accepted but not read.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.DataFieldManager;
import com.torbebex.buildings.model.DataField;
import com.torbebex.buildings.storage.DataFieldsURI;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFieldsHandler {
	
	private static final String TAG = DataFieldsHandler.class.getSimpleName();

	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state, HashMap<String, String> getParams) throws DataFormatException, DBException{
		try {
			// Every record is read before the stored fields are deleted, so a response without the
			// result array, or with a record that is not an object, leaves the stored set as it was.
			JSONArray results = response.getJSONArray(DataField.GET_RESPONSE_COLUMNS.RESULT.getName());
			// Sized from the response, so the second loop saves exactly the parsed records; an
			// empty result array still clears every stored field.
			DataField[] dataFields = new DataField[results.length()];
			for(int i =0; i < results.length(); i++){
				dataFields[i] = new DataField(results.getJSONObject(i));
			}
			// A database failure while saving leaves the old fields deleted and only the fields
			// before the failing one stored.
			DataFieldManager.getInstance().deleteDataFields();
			for(DataField dataField : dataFields){
				DataFieldManager.getInstance().saveDataField(dataField);
			}
			Log.d(TAG , results.length()+" data fields processed");
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		} catch (DBException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(DataFieldsURI.CONTENT_URI, null);
		}
	}
}
