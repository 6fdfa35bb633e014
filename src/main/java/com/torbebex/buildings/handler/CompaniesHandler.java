/*
 * Saves a page of companies. The response total is recorded, each company is stored with a
 * creation timestamp, and the number just saved is added to the manager's processed count. Nothing
 * is deleted first, so successive pages accumulate. A JSON error is rethrown as
 * DataFormatException, database errors pass through unchanged, and company observers are notified
 * in either case.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.CompaniesManager;
import com.torbebex.buildings.model.Company;
import com.torbebex.buildings.storage.CompaniesURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompaniesHandler {
	
	private static final String TAG = CompaniesHandler.class.getSimpleName();

	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state) throws DBException, DataFormatException{
		try {
			// The total is set before the results are parsed, so it changes even if the result
			// array is missing.
			CompaniesManager.getInstance().setTotalNumRecords(response.getLong(Company.GET_RESPONSE_COLUMNS.TOTAL.getName()));
			JSONArray companies = response.getJSONArray(Company.GET_RESPONSE_COLUMNS.RESULT.getName());
			for(int i =0; i < companies.length(); i++){
				Company company = new Company(companies.getJSONObject(i));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				company.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
				CompaniesManager.getInstance().saveCompany(company);
			}
			Log.d(TAG , companies.length()+" companies processed");
			// Added only after every company is saved; a failure partway leaves this count
			// unchanged although the earlier companies are already stored.
			CompaniesManager.getInstance().addProcessedRecords(companies.length());
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(CompaniesURI.CONTENT_URI, null);
		}
	}
}
