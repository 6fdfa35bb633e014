/*
 * Stores a page of media items for later display without clearing earlier pages. When the count is
 * non-zero, the manager's TOTAL_NUM_RECORDS is updated and each item is saved with an OK
 * transaction result, the record state, the request URL and a creation timestamp. PAGE_COUNT is
 * then advanced by one. A zero count changes neither the stored items nor the counters. JSON
 * errors become DataFormatException, database errors are rewrapped as DBException, and media
 * observers are notified in every case.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.MediaURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaHandler{
	
	private static final String TAG = MediaHandler.class.getSimpleName();

	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state) throws DataFormatException, DBException{
		try {
			// A missing count key throws JSONException before anything is stored.
			if(response.getInt(Media.GET_RESPONSE_COLUMNS.COUNT.getName()) != 0){
				JSONArray results = response.getJSONArray(Media.GET_RESPONSE_COLUMNS.RESULT.getName());
				// Read with optInt under the Building count column name, which gives 0 when that
				// key is absent or not numeric.
				MediaManager.getInstance().TOTAL_NUM_RECORDS = response.optInt(Building.GET_RESPONSE_COLUMNS.COUNT.getName());
				for(int i =0; i < results.length(); i++){
					Media media = new Media(results.getJSONObject(i));
					media.setTransaction_result(BuildingsContentProvider.RESULT_OK);
					media.setRecord_state(record_state);
					media.setRequest_url(request_url);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					media.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
					MediaManager.getInstance().saveMedia(media);
				}
				// Advanced only after every item on the page is saved, so a failure partway leaves
				// the counter on the same page.
				MediaManager.getInstance().PAGE_COUNT+=1;
				Log.d(TAG , results.length()+" media objects processed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		} catch (DBException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(MediaURI.CONTENT_URI, null);
		}
	}
}
