/*
 * Shows the five filter sections as a list and stores the choice returned for each section in the
 * shared FiltersManager singleton. Each row opens a picker activity, and the row position doubles
 * as request code and FiltersManager section key. On first creation, if DataFieldManager has no
 * data yet, a blocking progress dialog stays up until a one-shot ContentObserver sees the data
 * fields change. REST errors arrive through handleError, which drops the dialog and shows an alert
 * that closes the activity. The filter button returns RESULT_OK with no extras, so callers read
 * the chosen filters from FiltersManager.
 */
package com.torbebex.buildings.activity.filters;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.DataFieldManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.storage.DataFieldsURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.UIUtils;

/**
 * Filters main activity.
 */
public class FiltersActivity extends ListActivity implements ErrorHandlingInterface {

	/**
	 * Used only for the observer's log line.
	 */
	private final static String TAG = FiltersActivity.class.getSimpleName();

	/**
	 * Extra key telling the picker which section to show; its value is one of the REQUEST_CODE_*
	 * constants.
	 */
	public static final String PARAM_REQUEST_TYPE = "request_Type";
	/**
	 * Shared by the observer and handleError; stays null when data was already received at
	 * creation, which is why both check for null.
	 */
	private ProgressDialog filtersDialog;

	// array values from filters_list.xml
	public final static int REQUEST_CODE_DISTANCE = 0;
	/**
	 * Each constant is a list position, a request code and a FiltersManager section key at once,
	 * so reordering filters_list without changing these mismatches rows and stored filters.
	 */
	public final static int REQUEST_CODE_ARCHITECTS = 1;
	public final static int REQUEST_CODE_PROGRAMMES = 2;
	public final static int REQUEST_CODE_STATUSES = 3;
	public final static int REQUEST_CODE_MATERIALS = 4;

	private FiltersAdapter mAdapter;
	/**
	 * Reassigned on every row click and read only inside onListItemClick.
	 */
	private Intent intent;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filters);
		// The adapter reads FiltersManager on every getView, so notifyDataSetChanged after any
		// change redraws the tags.
		mAdapter = new FiltersAdapter(FiltersActivity.this);
		getListView().setAdapter(mAdapter);
		TextView headerView = (TextView) findViewById(R.id.actionbar_header);
		headerView.setText("Filter");
		// send us to the error handling
		RestfulServiceHelper.getInstance().getListener().attach(this);
		// bind to the REST service
		RestfulServiceHelper.getInstance().bindToService(FiltersActivity.this);
		
		// show activity loading
		if (!DataFieldManager.getInstance().isDataReceived) {
			// Shown only while data is missing; setCancelable(false) means only the observer or
			// handleError can close it.
			filtersDialog = newFiltersDialog();
			filtersDialog.setMessage(getString(R.string.lbl_filter_initialize));
			filtersDialog.show();
			//initialize Data from Data Fields API
			requestDataFields();
		}
	}
	
	//creating a ProgressDialog for Filters loading
	private ProgressDialog newFiltersDialog() {
		// Sets the field as well as returning it, so callers and the observer see the same dialog.
		filtersDialog = new ProgressDialog(this);
		filtersDialog.setIndeterminate(true);
		filtersDialog.setCancelable(false);
		return filtersDialog;
	}
	
	// querying the data fields and waiting for their change
	private void requestDataFields(){
		// The Handler is built on the main thread, so onChange runs there and may dismiss the
		// dialog.
		ContentObserver dataFieldsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.e(TAG, ".onChange: Data Fields");
				// Unregistering on the first change makes the observer one-shot, so later data
				// field updates do not run this again.
				FiltersActivity.this.getContentResolver().unregisterContentObserver(this);
				// With the flag set, later creations of this activity skip the dialog and the
				// query.
				DataFieldManager.getInstance().isDataReceived = true;
				// remove activity loading
				if (filtersDialog != null && filtersDialog.isShowing()) {
					filtersDialog.dismiss();
				}
			}
		};
		// With notifyForDescendants false, only changes reported for exactly CONTENT_URI wake the
		// observer. It is registered first, as the answer may come before the query returns.
		getContentResolver().registerContentObserver(DataFieldsURI.CONTENT_URI, false, dataFieldsObserver);

		// query new state
		getContentResolver().query(DataFieldsURI.CONTENT_URI, null, "per_page", new String[] { "90" }, null);
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Every case opens the same picker and differs only in the type extra and request code;
		// tapping the third row (position 2) sends type 2, and the result comes back with
		// requestCode 2. Positions above 4 do nothing.
		switch (position) {
		case REQUEST_CODE_DISTANCE:
			intent = new Intent(FiltersActivity.this, FiltersArchitectsActivity.class);
			intent.putExtra(PARAM_REQUEST_TYPE, REQUEST_CODE_DISTANCE);
			startActivityForResult(intent, REQUEST_CODE_DISTANCE);
			break;
		case REQUEST_CODE_ARCHITECTS:
			intent = new Intent(FiltersActivity.this, FiltersArchitectsActivity.class);
			intent.putExtra(PARAM_REQUEST_TYPE, REQUEST_CODE_ARCHITECTS);
			startActivityForResult(intent, REQUEST_CODE_ARCHITECTS);
			break;
		case REQUEST_CODE_PROGRAMMES:
			intent = new Intent(FiltersActivity.this, FiltersArchitectsActivity.class);
			intent.putExtra(PARAM_REQUEST_TYPE, REQUEST_CODE_PROGRAMMES);
			startActivityForResult(intent, REQUEST_CODE_PROGRAMMES);
			break;
		case REQUEST_CODE_STATUSES:
			intent = new Intent(FiltersActivity.this, FiltersArchitectsActivity.class);
			intent.putExtra(PARAM_REQUEST_TYPE, REQUEST_CODE_STATUSES);
			startActivityForResult(intent, REQUEST_CODE_STATUSES);
			break;
		case REQUEST_CODE_MATERIALS:
			intent = new Intent(FiltersActivity.this, FiltersArchitectsActivity.class);
			intent.putExtra(PARAM_REQUEST_TYPE, REQUEST_CODE_MATERIALS);
			startActivityForResult(intent, REQUEST_CODE_MATERIALS);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every section reads the chosen name from the "SelectedArchitect" extra, whatever the
		// section.
		switch (requestCode) {
		case REQUEST_CODE_DISTANCE:
			if (resultCode == RESULT_OK) {
				String selectedValue = data.getStringExtra("SelectedArchitect");
				// clear current value in the filter
				FiltersManager.getInstance().clearFilter(REQUEST_CODE_DISTANCE);
				// Clearing first keeps distance to one value; the other sections add to their
				// list, so picking two architects shows two tags.
				FiltersManager.getInstance().addFilter(REQUEST_CODE_DISTANCE, selectedValue);
			}
			break;

		case REQUEST_CODE_ARCHITECTS:
			if (resultCode == RESULT_OK) {
				String selectedValue = data.getStringExtra("SelectedArchitect");
				FiltersManager.getInstance().addFilter(REQUEST_CODE_ARCHITECTS, selectedValue);
				// A missing ID extra falls back to 0, as in the other sections.
				FiltersManager.getInstance().addMapping(selectedValue, data.getLongExtra("SelectedArchitectID", 0),
						data.getStringExtra("SelectedArchitectType"));
			}
			break;

		case REQUEST_CODE_PROGRAMMES:
			if (resultCode == RESULT_OK) {
				// Missing ID extras fall back to 0. Every section but distance records a name-to-ID
				// mapping; architects also record their kind.
				long selectedId = data.getLongExtra("SelectedArchitectID", 0);
				String selectedValue = data.getStringExtra("SelectedArchitect");
				FiltersManager.getInstance().addFilter(REQUEST_CODE_PROGRAMMES, selectedValue);
				FiltersManager.getInstance().addMapping(selectedValue, selectedId);
			}
			break;

		case REQUEST_CODE_STATUSES:
			if (resultCode == RESULT_OK) {
				long selectedId = data.getLongExtra("SelectedArchitectID", 0);
				String selectedValue = data.getStringExtra("SelectedArchitect");
				FiltersManager.getInstance().addFilter(REQUEST_CODE_STATUSES, selectedValue);
				FiltersManager.getInstance().addMapping(selectedValue, selectedId);
			}
			break;

		case REQUEST_CODE_MATERIALS:
			if (resultCode == RESULT_OK) {
				long selectedId = data.getLongExtra("SelectedArchitectID", 0);
				String selectedValue = data.getStringExtra("SelectedArchitect");
				FiltersManager.getInstance().addFilter(REQUEST_CODE_MATERIALS, selectedValue);
				FiltersManager.getInstance().addMapping(selectedValue, selectedId);
			}
			break;
		default:
			break;
		}
		// Runs for every result, including cancelled ones, so rows always redraw from
		// FiltersManager.
		mAdapter.notifyDataSetChanged();
	}

	// filter button listener
	public void onFilterButtonClick(View view) {
		Intent returnIntent = new Intent();
		// The result intent is empty; the chosen filters stay in FiltersManager for the caller to
		// read.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	// clear button listener
	public void onClearButtonClick(View view) {
		// Mappings are cleared with the filters so no name-to-ID entry outlives its tag.
		FiltersManager.getInstance().clearFilters();
		FiltersManager.getInstance().removeAllMappings();
		mAdapter.notifyDataSetChanged();
	}

	// creating popup window about appeared error
	private void createAlertDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the OK button is the only way out, and it finishes the activity too.
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(message)
				.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	//showing error message on the Exception
	public void handleError(Throwable e) {
		// remove activity loading
		if (filtersDialog != null && filtersDialog.isShowing()) {
			// Dismissed first so the blocking progress dialog does not stay up over the error
			// alert.
			filtersDialog.dismiss();
		}

		e.printStackTrace();

		// showing message about error
		createAlertDialog(getString(R.string.exc_general_server));

	}

	@Override
	public void onResume() {
		// Attached again on every resume, not only in onCreate, so errors route here again
		// whenever this activity is back in front.
		super.onResume();
		// track page view
		AnalyticsTrackerManager.getInstance().trackPageView("/Filters");
		// send us to the error handling
		RestfulServiceHelper.getInstance().getListener().attach(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindToService in onCreate.
		RestfulServiceHelper.getInstance().unbindService(FiltersActivity.this);
	}
	
	// home button listener
	public void onHomeClick(View view) {
		UIUtils.goHome(FiltersActivity.this);
	}


	// add animation when back button pressed
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the finish uses these slide animations in place of
		// the default ones.
		overridePendingTransition(R.anim.anim_slide_up, R.anim.slide_view_up_to_down);
	}

}
