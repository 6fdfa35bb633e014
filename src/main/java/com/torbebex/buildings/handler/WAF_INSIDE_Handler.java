/*
 * Saves one page of a building response through the WAF_INSIDE_Manager singleton and notifies
 * observers of WAFINSIDE_URI whatever the outcome. Results are normalised into an array, stored
 * rows are cleared when the request asks for page 1 or lower, and each result becomes a
 * timestamped Building saved with the given state and URL. The manager's TOTAL_NUM_RECORDS and
 * PAGE_COUNT fields carry the paging state between calls.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.WAF_INSIDE_Manager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Building.GET_REQUEST_COLUMNS;
import com.torbebex.buildings.model.Building.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.WAFINSIDE_URI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAF_INSIDE_Handler {

    public static void handleResponse(JSONObject response, Context context, String request_url, int record_state,
            HashMap<String, String> requestParams) throws DataFormatException, DBException {
        try {
            // A lone RESULT object is wrapped into a one-entry array so the loop treats both
            // shapes alike; if RESULT is neither, the null entry makes getJSONObject throw a
            // JSONException.
            JSONArray resultArray = response.optJSONArray(GET_RESPONSE_COLUMNS.RESULT.getName());

            if (resultArray == null) {
                JSONObject singleResult = response.optJSONObject(GET_RESPONSE_COLUMNS.RESULT.getName());
                resultArray = new JSONArray();
                resultArray.put(singleResult);
            }

            // if on page 1 delete all saved records
            if (requestParams != null && requestParams.containsKey(GET_REQUEST_COLUMNS.PAGE.getName())) {
                // Page "1" or lower clears every stored row and logs the deletion at error level;
                // page "2" appends. A non-numeric value throws NumberFormatException, which is not
                // caught here.
                if (Integer.valueOf(requestParams.get(GET_REQUEST_COLUMNS.PAGE.getName())) <= 1) {
                    Log.e("WAF", "RECORDS DELETED");
                    WAF_INSIDE_Manager.getInstance().deleteAllBuildings();
                }
            }

            // optInt gives 0 when COUNT is missing instead of failing.
            WAF_INSIDE_Manager.getInstance().TOTAL_NUM_RECORDS = response
                    .optInt(GET_RESPONSE_COLUMNS.COUNT.getName());
            for (int i = 0; i < resultArray.length(); i++) {
                Building b = new Building(resultArray.getJSONObject(i));
                b.setTransaction_result(BuildingsContentProvider.RESULT_OK);
                b.setRecord_state(record_state);
                b.setRequest_url(request_url);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                b.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
                WAF_INSIDE_Manager.getInstance().saveBuilding(b);
            }
            // Counts handled pages, and is reached only if the whole page was saved.
            WAF_INSIDE_Manager.getInstance().PAGE_COUNT++;
            Log.d("WAF", resultArray.length() + " buildings processed");

        } catch (JSONException e) {
            e.printStackTrace();
            String message = context.getResources().getString(R.string.exc_parsing_response);
            throw new DataFormatException(message, e);
        } finally {
            // Conveniently notify everyone about the data changes
            context.getContentResolver().notifyChange(WAFINSIDE_URI.CONTENT_URI, null);
        }
    }
}
