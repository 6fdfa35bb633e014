/*
 * Saves one page of a programmes JSON response through the ProgrammeManager singleton and notifies
 * observers of ProgrammeURI afterwards, whether or not the page was stored in full. The server's
 * TOTAL is recorded before any row is written. Each result object becomes a Programme stamped with
 * status, record state, request URL and creation time. The number of rows on this page is then
 * added to the manager's processed count. Unlike the building handlers, nothing is cleared first.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.ProgrammeManager;
import com.torbebex.buildings.model.Programme;
import com.torbebex.buildings.model.Programme.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.ProgrammeURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammeHandler {

    private static final String TAG = ProgrammeHandler.class.getSimpleName();

    public static void handleResponse(JSONObject response, Context context, String request_url, int record_state) throws DBException, DataFormatException {
        try {

            // Set first, so the total is recorded even if RESULT then turns out to be missing or
            // malformed.
            ProgrammeManager.getInstance().setTotalNumRecords(response.getLong(GET_RESPONSE_COLUMNS.TOTAL.getName()));
            JSONArray resultsArray = response.getJSONArray(GET_RESPONSE_COLUMNS.RESULT.getName());

            for (int i = 0; i < resultsArray.length() ; i++) {
                Programme p = new Programme(resultsArray.getJSONObject(i));
                p.setTransaction_result(BuildingsContentProvider.RESULT_OK);
                p.setRecord_state(record_state);
                p.setRequest_url(request_url);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                p.setRecord_creation_timestamp(StringUtils.toDateTime(cal));
                ProgrammeManager.getInstance().saveProgramme(p);
            }

            Log.d(TAG, resultsArray.length() + " programmes processed");
            // Skipped when any save throws, because a DBException passes straight out of this
            // method once the notification has run.
            ProgrammeManager.getInstance().addProcessedRecords(resultsArray.length());

        } catch (JSONException e) {
            e.printStackTrace();
            String message = context.getResources().getString(R.string.exc_parsing_response);
            throw new DataFormatException(message, e);
        } finally {
            //Conveniently notify everyone about the data changes
            context.getContentResolver().notifyChange(ProgrammeURI.CONTENT_URI, null);
        }
    }
}
