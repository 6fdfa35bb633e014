/*
 * Stores one page of a nearby-buildings JSON response through the NearbyBuildingsManager
 * singleton, then tells observers of NearbyURI that the data changed. handleResponse turns each
 * result object into a Building, stamps it with the result status, record state, request URL and
 * the current time, and saves it. The manager's TOTAL_NUM_RECORDS and PAGE_COUNT fields carry the
 * paging state from one call to the next. A zero count, or a page number of 1 or lower, first
 * clears the nearby rows saved earlier.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.NearbyBuildingsManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Building.GET_REQUEST_COLUMNS;
import com.torbebex.buildings.model.Building.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.NearbyURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyHandler {

    private static final String TAG = NearbyHandler.class.getSimpleName();

    public static void handleResponse(JSONObject response, Context context, String request_url, int record_state, HashMap<String, String> requestParams) throws DataFormatException, DBException {
        // The finally block notifies observers after every path: success, early return and thrown
        // exceptions alike.
        try {
            int count = response.getInt(GET_RESPONSE_COLUMNS.COUNT.getName());
            // A zero count clears every saved nearby row and returns before RESULT is read and
            // before PAGE_COUNT is bumped.
            if (count == 0) {
                NearbyBuildingsManager.getInstance().deleteAllNearby();
                return;
            }

            JSONArray resultArray = response.getJSONArray(GET_RESPONSE_COLUMNS.RESULT.getName());

            //if on page 1 delete all saved records
            if(requestParams != null && requestParams.containsKey(GET_REQUEST_COLUMNS.PAGE.getName())) {
                // Pages numbered 1 or lower start a fresh list, so page "1" clears old rows while
                // page "3" appends to them; a non-numeric value throws NumberFormatException,
                // which is not caught here.
                if(Integer.valueOf(requestParams.get(GET_REQUEST_COLUMNS.PAGE.getName())) <= 1) {
                    NearbyBuildingsManager.getInstance().deleteAllNearby();
                }
            }

            // This is the same COUNT read above: the server's total across all pages, not the size
            // of this page.
            NearbyBuildingsManager.getInstance().TOTAL_NUM_RECORDS = response.getInt(GET_RESPONSE_COLUMNS.COUNT.getName());
            for (int i = 0; i < resultArray.length(); i++) {
                Building b = new Building(resultArray.getJSONObject(i));
                b.setTransaction_result(BuildingsContentProvider.RESULT_OK);
                b.setRecord_state(record_state);
                b.setRequest_url(request_url);
                // Each record gets the time at which it is built, so the rows of one page can
                // differ slightly.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                b.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
                NearbyBuildingsManager.getInstance().saveBuilding(b);
            }
            // Counts handled pages, and is reached only when every record of the page was saved.
            NearbyBuildingsManager.getInstance().PAGE_COUNT++;
            Log.d(TAG, resultArray.length() + " buildings processed");
        } catch (JSONException e) {
            e.printStackTrace();
            String message = context.getResources().getString(R.string.exc_parsing_response);
            // Parse errors surface as DataFormatException carrying the localized parsing message.
            throw new DataFormatException(message, e);
        } catch (DBException e) {
            e.printStackTrace();
            String message = context.getResources().getString(R.string.exc_parsing_response);
            throw new DBException(message, e);
        } finally {
            //Conveniently notify everyone about the data changes
            context.getContentResolver().notifyChange(NearbyURI.CONTENT_URI, null);
        }
    }
}
