/*
 * Replaces the stored featured buildings with those in the response. A zero count leaves the
 * stored ones untouched. Each building is saved with an OK transaction result, the record state,
 * the request URL and a creation timestamp. A JSON error is rethrown as DataFormatException,
 * database errors from the manager pass through unwrapped, and featured observers are notified in
 * either case.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.FeaturedManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.FeaturedURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedHandler{
	
	private static final String TAG = FeaturedHandler.class.getSimpleName();
	
	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state) throws DataFormatException, DBException{
		try {
			// A missing count key throws JSONException before the stored list is touched.
			if(response.getInt(Building.GET_RESPONSE_COLUMNS.COUNT.getName()) != 0){
				JSONArray results = response.getJSONArray(Building.GET_RESPONSE_COLUMNS.RESULT.getName());
				// The delete runs only after the result array is read, so a response without one
				// keeps the old buildings. A malformed record later in the loop leaves the list
				// partly refilled.
				FeaturedManager.getInstance().deleteAllBuildings();
				for(int i =0; i < results.length(); i++){
					Building building = new Building(results.getJSONObject(i));
					building.setTransaction_result(BuildingsContentProvider.RESULT_OK);
					building.setRecord_state(record_state);
					building.setRequest_url(request_url);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					building.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
					// Rows are saved one at a time, so observers notified in the finally block see
					// whatever was stored up to any failure.
					FeaturedManager.getInstance().saveFeaturedBuilding(building);
				}
				Log.d(TAG , results.length()+" featured buildings processed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(FeaturedURI.CONTENT_URI, null);
		}
	}
}
