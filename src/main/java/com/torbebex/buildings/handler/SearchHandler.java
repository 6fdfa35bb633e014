/*
 * Saves one page of a building search response through the BuildingsManager singleton and notifies
 * observers of SearchURI whatever the outcome. Results are normalised into an array, the stored
 * search rows are cleared when the request asks for page 1 or lower, and each result becomes a
 * timestamped Building saved with the given state and URL. TOTAL_NUM_RECORDS_SEARCH and
 * PAGE_COUNT_SEARCH on the manager keep the paging state between calls.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Building.GET_REQUEST_COLUMNS;
import com.torbebex.buildings.model.Building.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.SearchURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHandler {

    private static final String TAG = SearchHandler.class.getSimpleName();

    public static void handleResponse(JSONObject response, Context context, String request_url, int record_state,
                                      HashMap<String, String> requestParams) throws DataFormatException, DBException {
        try {
            // RESULT may come as an array or as one object; a lone object is wrapped into a
            // one-entry array so the loop handles both. If RESULT is neither, the entry is null
            // and getJSONObject rejects it with a JSONException.
            JSONArray resultArray = response.optJSONArray(GET_RESPONSE_COLUMNS.RESULT.getName());

            if(resultArray == null) {
                JSONObject singleResult = response.optJSONObject(GET_RESPONSE_COLUMNS.RESULT.getName());
                resultArray = new JSONArray();
                resultArray.put(singleResult);
            }

            //if on page 1 delete all saved records
            if (requestParams != null && requestParams.containsKey(GET_REQUEST_COLUMNS.PAGE.getName())) {
                // Page "1" or lower wipes earlier search rows so a new search does not mix with
                // the old one; later pages append. A non-numeric page throws an uncaught
                // NumberFormatException.
                if (Integer.valueOf(requestParams.get(GET_REQUEST_COLUMNS.PAGE.getName())) <= 1) {
                    BuildingsManager.getInstance().deleteAllSearchBuildings();
                }
            }

            // optInt yields 0 when COUNT is absent, where NearbyHandler would fail instead.
            BuildingsManager.getInstance().TOTAL_NUM_RECORDS_SEARCH = response.optInt(GET_RESPONSE_COLUMNS.COUNT.getName());
            for (int i = 0; i < resultArray.length(); i++) {
                Building b = new Building(resultArray.getJSONObject(i));
                b.setTransaction_result(BuildingsContentProvider.RESULT_OK);
                b.setRecord_state(record_state);
                b.setRequest_url(request_url);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                b.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
                BuildingsManager.getInstance().saveSearchBuilding(b);
            }
            // Bumped once per page, and only when every record was saved.
            BuildingsManager.getInstance().PAGE_COUNT_SEARCH++;
            Log.d(TAG, resultArray.length() + " buildings processed");

        } catch (JSONException e) {
            e.printStackTrace();
            String message = context.getResources().getString(R.string.exc_parsing_response);
            throw new DataFormatException(message, e);
        } finally {
            //Conveniently notify everyone about the data changes
            context.getContentResolver().notifyChange(SearchURI.CONTENT_URI, null);
        }
    }
}
