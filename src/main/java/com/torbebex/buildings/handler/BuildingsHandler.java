/*
 * Turns building replies into stored Building rows. handleResponse handles list pages: it clears
 * stored buildings on the first page, records the total count, saves each building with the
 * caller's record state, and advances the page counter. handleBuildingProfileResponse saves
 * profile rows marked STATE_FOR_DELETION after removing earlier copies of the same building, and
 * adds each matrix_fields entry through addMatrixValue. Both accept the result as an array or a
 * single object, stamp every row with RESULT_OK, the request URL and the current time, and notify
 * the buildings URI in a finally block.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.BuildingCompanyManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.BuildingCompany;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.BuildingsURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingsHandler {
	
	private static final String TAG = BuildingsHandler.class.getSimpleName();
	
	public static void handleResponse(JSONObject responseObject,Context context,String requestURL,int recordState, HashMap<String, String> requestParam) throws DataFormatException, DBException {
		
		JSONArray results = null;
		
		try {
			JSONObject singleResult = null;
			
			// optJSONArray gives null when result is absent or is an object. In that case the
			// object is wrapped in a new one-element array, so the loop below handles both reply
			// shapes.
			results = responseObject.optJSONArray(Building.GET_RESPONSE_COLUMNS.RESULT.getName());
			if(results == null) {
				singleResult = responseObject.optJSONObject(Building.GET_RESPONSE_COLUMNS.RESULT.getName());
				results = new JSONArray();
				results.put(singleResult);
			}
			
			// A page parameter of "1", "0" or lower clears all stored buildings before saving, so
			// page 1 starts a fresh list and page "2" appends to it. When requestParam is null or
			// has no page key, nothing is deleted.
			if(requestParam !=null && requestParam.containsKey(Building.GET_REQUEST_COLUMNS.PAGE.getName())) {
				if(Integer.valueOf(requestParam.get(Building.GET_REQUEST_COLUMNS.PAGE.getName())) <= 1 ) {
					BuildingsManager.getInstance().deleteAllBuildings();					
				}
			}
			
			
			// optInt yields 0 when the count key is absent.
			BuildingsManager.getInstance().TOTAL_NUM_RECORDS = responseObject.optInt(Building.GET_RESPONSE_COLUMNS.COUNT.getName());
			for(int count = 0;count < results.length() ; count ++) {
			
				Building building = new Building(results.getJSONObject(count));
				
				// Every saved row gets the OK result, the caller's record state and the URL it
				// came from.
				building.setTransaction_result(BuildingsContentProvider.RESULT_OK);
				building.setRecord_state(recordState);
				building.setRequest_url(requestURL);
				
				// The time is taken per building, so rows from one page can carry slightly
				// different timestamps.
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				building.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
				BuildingsManager.getInstance().saveBuilding(building);
				
			}
			// The counter advances once per handled reply, and only after every building is saved.
			// A JSONException skips it.
			BuildingsManager.getInstance().PAGE_COUNT++;
			Log.d(TAG,results.length() + " buildings processed");
			
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(errorMsg,e);
		}finally {
			context.getContentResolver().notifyChange(BuildingsURI.CONTENT_URI, null);
		}
	}
	
/**
 * Follows the same steps as handleResponse but ignores the recordState argument and does not touch
 * TOTAL_NUM_RECORDS or PAGE_COUNT. It also reads each building's matrix fields.
 */
public static void handleBuildingProfileResponse(JSONObject responseObject,Context context,String requestURL,int recordState, HashMap<String, String> requestParam) throws DataFormatException, DBException {
		
		JSONArray results = null;
		
		try {
			JSONObject singleResult = null;
			
			results = responseObject.optJSONArray(Building.GET_RESPONSE_COLUMNS.RESULT.getName());
			if(results == null) {
				singleResult = responseObject.optJSONObject(Building.GET_RESPONSE_COLUMNS.RESULT.getName());
				results = new JSONArray();
				results.put(singleResult);
			}
			
			if(requestParam !=null && requestParam.containsKey(Building.GET_REQUEST_COLUMNS.PAGE.getName())) {
				if(Integer.valueOf(requestParam.get(Building.GET_REQUEST_COLUMNS.PAGE.getName())) <= 1 ) {
					BuildingsManager.getInstance().deleteAllBuildings();					
				}
			}
			
			
			for(int count = 0;count < results.length() ; count ++) {
			
				Building building = new Building(results.getJSONObject(count));
				building.setTransaction_result(BuildingsContentProvider.RESULT_OK);
				// The state is always STATE_FOR_DELETION here, whatever recordState the caller
				// passed.
				building.setRecord_state(BuildingsContentProvider.STATE_FOR_DELETION);
				building.setRequest_url(requestURL);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				building.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
				// Older profile copies go first, so the profile binds this one.
				BuildingsManager.getInstance().deleteBuildingsForDeletion(building.getBuilding_id());
				BuildingsManager.getInstance().saveBuilding(building);
				// Programme tags and details: matrix_fields maps a type to [{"id", "value"}, ...].
				JSONObject matrix = results.getJSONObject(count).optJSONObject(Building.GET_RESPONSE_COLUMNS.MATRIX_FIELDS.getName());
				// names() returns null for an empty object. Together with the null checks in both
				// loop conditions, this skips a missing or empty matrix_fields and any type whose
				// value is not an array. For one type whose array holds an item with id 3 and
				// value "x", the call is addMatrixValue(buildingId, type, "x", null, 3). An absent
				// id gives 0 and an absent value gives "".
				JSONArray types = matrix != null ? matrix.names() : null;
				for (int t = 0; types != null && t < types.length(); t++) {
					JSONArray items = matrix.optJSONArray(types.getString(t));
					for (int i = 0; items != null && i < items.length(); i++) {
						BuildingsManager.getInstance().addMatrixValue(building.getBuilding_id(), types.getString(t),
								items.getJSONObject(i).optString(Building.GET_RESPONSE_COLUMNS.ITEM_VALUE.getName()), null,
								items.getJSONObject(i).optLong(Building.GET_RESPONSE_COLUMNS.ITEM_ID.getName()));
					}
				}
				
			}
			Log.d(TAG,results.length() + " buildings processed");
			
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(errorMsg,e);
		} finally {
			context.getContentResolver().notifyChange(BuildingsURI.CONTENT_URI, null);
		}
	}
	
	@SuppressWarnings("unused")
	private static void parsePeople(JSONArray people, long building_id) throws DBException, JSONException {
		
		for(int count = 0 ;count < people.length() ; count ++ ) {
		}
	}

	/**
	 * Adds each company object of the array to the building's matrix through the
	 * BuildingCompanyManager singleton. A non-object element throws JSONException.
	 */
	private static void parseCompanies(JSONArray companies, long building_id) throws DBException, JSONException {
		
		for(int count = 0 ;count < companies.length() ; count ++ ) {
			BuildingCompanyManager.getInstance().addToMatrix(building_id, new BuildingCompany(companies.getJSONObject(count)));
		}
	}

}
