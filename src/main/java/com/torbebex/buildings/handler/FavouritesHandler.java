/*
 * Keeps the stored favourite buildings in step with the server, page by page, through the
 * favourites manager. Its PAGE_COUNT and TOTAL_NUM_RECORDS fields carry state from one call to the
 * next. On a non-zero count each building is saved with an OK transaction result, the record
 * state, the request URL and a creation timestamp. JSON and database errors are rethrown with the
 * parsing message, and favourites observers are notified whether or not processing succeeded.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesHandler {

	private static final String TAG = FavouritesHandler.class.getSimpleName();

	/**
	 * Stores one page of favourite buildings. A zero count empties the stored favourites and the
	 * total, without advancing the page counter.
	 */
	public static void handleResponse(JSONObject response, Context context,
			String request_url, int record_state,
			HashMap<String, String> getParams) throws DataFormatException, DBException {
		try {
			// A missing count key throws JSONException before anything is deleted or counted.
			if (response.getInt(Building.GET_RESPONSE_COLUMNS.COUNT.getName()) != 0) {
				JSONArray results = response.getJSONArray(Building.GET_RESPONSE_COLUMNS.RESULT.getName());
				// Clearing depends on the manager's counter, not on a request parameter, so the
				// counter must be 1 or below before a fresh first page. For example, with
				// PAGE_COUNT at 2 the stored list is extended, not replaced.
				if(FavouritesManager.getInstance().PAGE_COUNT<=1){
					FavouritesManager.getInstance().deleteAllFavourites();
				}
				// getInt has already shown the count is non-zero, so optInt here returns that same
				// value.
				FavouritesManager.getInstance().TOTAL_NUM_RECORDS = response.optInt(Building.GET_RESPONSE_COLUMNS.COUNT.getName());
				for (int i = 0; i < results.length(); i++) {
					Building building = new Building(results.getJSONObject(i));
					building.setTransaction_result(BuildingsContentProvider.RESULT_OK);
					building.setRecord_state(record_state);
					building.setRequest_url(request_url);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					building.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
					FavouritesManager.getInstance().saveBuilding(building);
				}
				// After the first page the counter reads 2, so later calls append until something
				// resets it.
				FavouritesManager.getInstance().PAGE_COUNT += 1;
				Log.d(TAG, results.length() + " buildings processed");
			} else {
				// the last favourite was removed: the list must not keep it
				FavouritesManager.getInstance().TOTAL_NUM_RECORDS = 0;
				FavouritesManager.getInstance().deleteAllFavourites();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		} catch (DBException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(error_message, e);
		} finally {
			context.getContentResolver().notifyChange(FavouritesURI.CONTENT_URI, null);
		}
	}
}
