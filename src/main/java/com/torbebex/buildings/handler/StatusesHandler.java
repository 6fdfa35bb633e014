/*
 * Saves one page of a statuses JSON response through the StatusManager singleton and always
 * notifies observers of StatusURI at the end. The TOTAL is stored first. Each result object then
 * becomes a Status stamped with status, record state, request URL and creation time, and is saved.
 * The page size is finally added to the manager's processed count. Nothing is cleared first.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.StatusManager;
import com.torbebex.buildings.model.Status;
import com.torbebex.buildings.model.Status.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.StatusURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusesHandler {

    private static final String TAG = StatusesHandler.class.getSimpleName();

    public static void handleResponse(JSONObject response, Context context, String request_url, int record_state) throws DBException, DataFormatException {
        try {

            // Recorded before any row is saved, so it holds even when a later row fails.
            StatusManager.getInstance().setTotalNumRecords(response.getLong(GET_RESPONSE_COLUMNS.TOTAL.getName()));
            JSONArray resultsArray = response.getJSONArray(GET_RESPONSE_COLUMNS.RESULT.getName());

            for (int i = 0; i < resultsArray.length(); i++) {
                Status s = new Status(resultsArray.getJSONObject(i));
                s.setTransaction_result(BuildingsContentProvider.RESULT_OK);
                s.setRecord_state(record_state);
                s.setRequest_url(request_url);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                s.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
                StatusManager.getInstance().saveStatus(s);
            }

            Log.d(TAG, resultsArray.length() + " statuses processed");
            // Reached only if every row was saved; on failure the processed count does not grow.
            StatusManager.getInstance().addProcessedRecords(resultsArray.length());

        } catch (JSONException e) {
            e.printStackTrace();
            String message = context.getResources().getString(R.string.exc_parsing_response);
            throw new DataFormatException(message, e);
        } catch (DBException e) {
            e.printStackTrace();
            // Database failures are rethrown as a new DBException that keeps the original as its
            // cause.
            throw new DBException(e);
        } finally {
            //Conveniently notify everyone about the data changes
            context.getContentResolver().notifyChange(StatusURI.CONTENT_URI, null);
        }
    }
}
