/*
 * Stores a page of materials without deleting earlier ones, so successive pages accumulate in the
 * manager. When the response total is non-zero, it is recorded as the manager's total; each
 * material is saved with an OK transaction result, the record state, the request URL and a
 * creation timestamp. The number saved is then added to the processed count. A zero total changes
 * nothing. JSON errors become DataFormatException, database errors are rewrapped as DBException,
 * and material observers are notified in every case.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.MaterialsManager;
import com.torbebex.buildings.model.Material;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.MaterialsURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialsHandler {

	private static final String TAG = MaterialsHandler.class.getSimpleName();

	public static void handleResponse(JSONObject response, Context context,
			String request_url, int record_state)
			throws DataFormatException, DBException {
		try {
			// A zero total leaves both the stored total and the processed count as they were.
			if (response.getInt(Material.GET_RESPONSE_COLUMNS.TOTAL.getName()) != 0) {
				// Reads the same key again as a long, so a large total is kept at full width.
				MaterialsManager.getInstance().setTotalNumRecords(
						response.getLong(Material.GET_RESPONSE_COLUMNS.TOTAL.getName()));
				JSONArray results = response
						.getJSONArray(Material.GET_RESPONSE_COLUMNS.RESULT.getName());
				for (int i = 0; i < results.length(); i++) {
					Material material = new Material(results.getJSONObject(i));
					material.setTransaction_result(BuildingsContentProvider.RESULT_OK);
					material.setRecord_state(record_state);
					material.setRequest_url(request_url);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					material.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
					MaterialsManager.getInstance().saveMaterial(material);
				}
				Log.d(TAG, results.length() + " materials processed");
				// Added only after the whole page is saved; for example, after two pages of 20 the
				// count grows by 40, while a failure partway adds nothing for that page.
				MaterialsManager.getInstance().addProcessedRecords(results.length());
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
			context.getContentResolver().notifyChange(MaterialsURI.CONTENT_URI, null);
		}
	}
}
