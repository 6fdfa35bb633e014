/*
 * Replaces the buildings stored for the map with those in the response. A zero total keeps the
 * existing ones. The old set is deleted once the result array has been read, then each entry is
 * saved as a MapBuilding with an OK transaction result, the record state, the request URL and a
 * creation timestamp. JSON errors become DataFormatException, database errors are rewrapped as
 * DBException with the parsing message, and map building observers are notified whether or not
 * processing succeeded.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.MapBuildingsManager;
import com.torbebex.buildings.model.MapBuilding;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.MapBuildingsURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapBuildingsHandler{
	
	private static final String TAG = MapBuildingsHandler.class.getSimpleName();

	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state) throws DataFormatException, DBException{
		try {
			// Reading the total first means an absent key fails before any deletion, and an empty
			// result keeps the markers already stored.
			if(response.getInt(MapBuilding.GET_RESPONSE_COLUMNS.TOTAL.getName()) != 0){
				JSONArray results = response.getJSONArray(MapBuilding.GET_RESPONSE_COLUMNS.RESULT.getName());
				// From here on a failure can leave the map with only the entries saved before it.
				MapBuildingsManager.getInstance().deleteAllMapBuildings();
				for(int i =0; i < results.length(); i++){
					MapBuilding building = new MapBuilding(results.getJSONObject(i));
					// Each entry records the request that fetched it and the state it was stored
					// in, alongside the OK result.
					building.setTransaction_result(BuildingsContentProvider.RESULT_OK);
					building.setRecord_state(record_state);
					building.setRequest_url(request_url);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					building.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
					MapBuildingsManager.getInstance().saveMapBuilding(building);
				}
				Log.d(TAG , results.length()+" map buildings processed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		} catch (DBException e) {
			// The original exception is kept as the cause, while the message shown is the same
			// parsing text used for JSON errors.
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(MapBuildingsURI.CONTENT_URI, null);
		}
	}
}
