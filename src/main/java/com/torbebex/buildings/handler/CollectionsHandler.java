/*
 * Turns a collections response into stored buildings. When the response total is non-zero, the
 * buildings cached for this request URL are deleted first. Each collection's nested buildings are
 * then saved as favourites, tagged with the request URL, the record state and a creation time. The
 * collection id handed to the collections manager is overwritten for each collection, so after the
 * loop it holds the last collection's id. A JSON error becomes a DataFormatException with a
 * localized message, and observers of the collection URI are notified whether or not processing
 * succeeded.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.db.DBSQLException;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.CollectionsManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Collection;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.CollectionURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsHandler {
	
	private static final String TAG = CollectionsHandler.class.getSimpleName();

	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state) throws DataFormatException, DBSQLException, DBException{
		try {
			// A zero total skips the whole update, so the buildings already stored for this URL
			// are kept rather than cleared; a missing total key throws JSONException before
			// anything is deleted.
			if(response.getInt(Collection.GET_RESPONSE_COLUMNS.TOTAL.getName()) != 0){
				JSONArray results = response.getJSONArray(Collection.GET_RESPONSE_COLUMNS.RESULT.getName());
				// Deletion runs only after the result array is read, so a response without it
				// leaves the old rows. A malformed collection later in the loop stops processing
				// with earlier ones already saved.
				BuildingsManager.getInstance().deleteAllBuildingsForRequest(request_url);
				for(int i =0; i < results.length(); i++){
					Collection collection = new Collection(results.getJSONObject(i));
					CollectionsManager.getInstance().setCollectionId(collection.getCollection_id());
					JSONArray buildingsArray = results.getJSONObject(i).getJSONArray(Collection.GET_RESPONSE_COLUMNS.BUILDINGS.getName());
					for(int j =0; j < buildingsArray.length(); j++){
						Building building = new Building(buildingsArray.getJSONObject(j));
						building.setTransaction_result(BuildingsContentProvider.RESULT_OK);
						building.setRecord_state(record_state);
						building.setRequest_url(request_url);
						// Every building reached through a collection is stored with the favourite
						// flag set to 1, whatever the Building constructor read from the JSON.
						building.setIsFavourite(1);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date());
						// Stamps each row with the current time at the moment it is saved, so rows
						// from one response can differ slightly.
						building.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
						BuildingsManager.getInstance().saveBuilding(building);
					}
				}
				Log.d(TAG , results.length()+" collections processed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(CollectionURI.CONTENT_URI, null);
		}
	}
}
