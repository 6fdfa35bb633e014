/*
 * Shows a building's title, architect and HTML description, read once from the local database in
 * onCreate for the id passed as the "building_id" extra. The activity also attaches to and binds
 * the REST service helper, so service errors reach handleError. Those errors, like database
 * errors, show a dialog whose OK button closes the screen. The stored description link is kept in
 * sourceUrl, which the Source button opens in a browser.
 */
package com.torbebex.buildings.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.UIUtils;

/**
 * Here we will display building`s detailed description
 * 
 */

public class BuildingDescriptionActivity extends Activity implements ErrorHandlingInterface
{
	private TextView title;
	private TextView architect;
	private TextView description;
	/**
	 * Defaults to 0 when the intent lacks the extra, and the query then looks for building id 0.
	 */
	private int buildingId;
	/**
	 * May be null, empty or the literal text "null"; onSourceClick treats all three as no link.
	 */
	private String sourceUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailed_building_description);

        RestfulServiceHelper.getInstance().getListener().attach(this);
        RestfulServiceHelper.getInstance().bindToService(this);

		/*
		 * Actionbar title
		 * 
		 */
		((TextView) findViewById(R.id.actionbar_header)).setText("Description");

		title = (TextView) findViewById(R.id.description_title);
		architect = (TextView) findViewById(R.id.description_architect);
		description = (TextView) findViewById(R.id.description_text);

		buildingId = getIntent().getIntExtra("building_id", 0);

		populateFields();
	}

	/**
	 * Populate all the fields from the building data in the database
	 */
	private void populateFields()
	{
		// Cursor for getting the Building data from the database
		Cursor data = null;
		try
		{
			// Get the instance of the DBConnector class
			DBConnector dbc = DBConnector.getInstance();
			// Selects only the row for buildingId whose record state is '5'; the id is an int, so
			// it is concatenated straight into the SQL. With no matching row the views keep their
			// layout text.
			String query = "SELECT " + Building.BUILDING_CUR_COL.TITLE.getName() + ", "
					+ Building.BUILDING_CUR_COL.ARCHITECT.getName() + ", "
					+ Building.BUILDING_CUR_COL.DESCRIPTION_LINK.getName() + ", "
					+ Building.BUILDING_CUR_COL.ARCHITECT.getName() + ", " + Building.BUILDING_CUR_COL.DESCRIPTION.getName()
					+ " FROM buildings WHERE " + Building.BUILDING_CUR_COL.BUILDING_ID.getName()
					+ "=" + buildingId + " AND " + Building.BUILDING_CUR_COL.RECORD_STATE.getName() + " = '5'";
			data = dbc.rawQuery(query);
			// Only the first row of the result is read.
			if (data != null && data.getCount() > 0)
			{ // If we get a result then populate the fields
				data.moveToFirst();
				String desc = data.getString(data.getColumnIndex(Building.BUILDING_CUR_COL.DESCRIPTION.getName()));
				title.setText(data.getString(data.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName())));
				architect.setText(data.getString(data.getColumnIndex(Building.BUILDING_CUR_COL.ARCHITECT.getName())));
				sourceUrl = data.getString(data.getColumnIndex(Building.BUILDING_CUR_COL.DESCRIPTION_LINK.getName()));
				// LinkMovementMethod makes links in the rendered HTML clickable.
				description.setMovementMethod(LinkMovementMethod.getInstance());
				// The database can hold the literal string "null"; for example, desc "null" is
				// rendered as an empty description rather than the word.
				description.setText(Html.fromHtml(desc.equals("null") ? "" : desc)); // Handle null data
				description.setLinkTextColor(getResources().getColor(R.color.orange_text));
			}
		}
		catch (DBException exc)
		{
			exc.printStackTrace();
			createAlertDialog(exc.getLocalizedMessage());
		}
		finally
		{
			// The cursor is closed in finally, after both success and a database error.
			if (data != null)
			{
				data.close();
			}
		}
	}

	/**
	 * Create alert dialog in case of errors
	 * 
	 * @param text the error message to show
	 */

	private void createAlertDialog(String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable; OK finishes the activity, so any error leaves this screen.
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(text)
				.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						BuildingDescriptionActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void handleError(Throwable exc)
	{
		exc.printStackTrace();
		createAlertDialog(exc.getLocalizedMessage());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Page path includes the id, for example building 42 gives "/Profile/42/Description".
		AnalyticsTrackerManager.getInstance().trackPageView("/Profile/" + buildingId + "/Description");
        RestfulServiceHelper.getInstance().getListener().attach(this);
	}

	/**
	 * Unbind from service
	 *
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        RestfulServiceHelper.getInstance().unbindService(this);
	}

	// Home button event listener
	public void onHomeClick(View view)
	{
		UIUtils.goHome(this);
	}

	// Source button event listener, opens the source link in a browser
	public void onSourceClick(View v)
	{
		// Returns without any action for a null, empty or "null" link; otherwise an ACTION_VIEW
		// intent lets the system pick an app for the URI.
		if (sourceUrl == null || sourceUrl.length() == 0 || sourceUrl.equals("null")) return;
		Uri uri = Uri.parse(sourceUrl);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
