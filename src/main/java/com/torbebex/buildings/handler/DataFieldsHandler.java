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

	/**
	 * Replaces the whole set of data fields with this response. request_url, record_state and
	 * getParams are not read.
	 */
	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state, HashMap<String, String> getParams) throws DataFormatException, DBException{
		try {
			// The fields are deleted before the result array is read, so a response without it
			// leaves no data fields stored.
			DataFieldManager.getInstance().deleteDataFields();
			JSONArray results = response.getJSONArray(DataField.GET_RESPONSE_COLUMNS.RESULT.getName());
			for(int i =0; i < results.length(); i++){
				DataField dataField = new DataField(results.getJSONObject(i));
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
