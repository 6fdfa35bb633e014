/*
 * Shows a pick list for one filter kind, chosen by the request type in the launching intent, and
 * returns the tapped value to the caller as the activity result. Architects are fetched on demand:
 * the keyboard search action clears stored autocomplete rows, queries the autocomplete URI, and a
 * one-shot content observer refreshes the list when that data changes. Programmes, statuses and
 * materials are loaded into storage unless the manager's received flag for that kind is set: old
 * values are deleted and each stored data field of that kind is requested page by page, with an
 * observer on the data values URI starting each next page or field. Distances come from string
 * array resources. The text watcher re-filters the shown list while typing, and errors open an
 * alert whose OK button closes the screen.
 */
package com.torbebex.buildings.activity.filters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AutocompleteManager;
import com.torbebex.buildings.manager.DataFieldManager;
import com.torbebex.buildings.manager.DataValueManager;
import com.torbebex.buildings.model.Autocomplete;
import com.torbebex.buildings.model.DataField;
import com.torbebex.buildings.model.DataValue;
import com.torbebex.buildings.model.Material;
import com.torbebex.buildings.model.Programme;
import com.torbebex.buildings.model.Status;
import com.torbebex.buildings.storage.AutocompleteURI;
import com.torbebex.buildings.storage.DataValuesURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.UIUtils;

import java.util.LinkedList;

/**
 * Class that presents a list of values to choose the filter from.
 * 
 * 
 */
public class FiltersArchitectsActivity extends ListActivity implements ErrorHandlingInterface{

	private EditText etSearchString;
	private ProgressDialog filtersDialog;
	/**
	 * Cursor over the stored data fields of the current kind; its position marks which field the
	 * page requests are for, and the data values observer moves it on.
	 */
	private Cursor dataFieldCursor ;
	/**
	 * Receives the id of the current field on every page request, so a field fetched in three
	 * pages is added three times.
	 */
	private LinkedList<Long> dataFields;
	/**
	 * One of the FiltersActivity request codes, read once in onCreate; it picks the branch in
	 * every switch of this class.
	 */
	private int requestType;
	/**
	 * Read from the "pref_key_units" preference with "mi" as default; only the exact value
	 * "kilometers" selects the kilometre list and the text-only result.
	 */
	private String distanceUnit;
	/**
	 * Kept in a field, unlike the autocomplete observer, so that onDestroy can unregister it.
	 */
	private ContentObserver dataValuesObserver;

	/**
	 * Text listener for live update results. Filters the list by the
	 * specified user input.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// Empty text becomes null so populateList shows every value instead of filtering by an
			// empty string; the architects branch ignores the lookup and reloads all stored rows.
			String searchString = null;
			if (s.length() > 0) {
				searchString = s.toString();
			}
			populateList(searchString);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// not need to do something before text was changed
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// not need to do something during text was changed
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.filters_architects);
		
	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FiltersArchitectsActivity.this);
		// Read before any list is built, because populateList and onListItemClick both compare
		// this unit.
		distanceUnit = settings.getString("pref_key_units", "mi");

		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when the key is absent from the extras.
		requestType = bundle.getInt(FiltersActivity.PARAM_REQUEST_TYPE);
		dataFields = new LinkedList<Long>();


		// request type 1: architects
		if (requestType == FiltersActivity.REQUEST_CODE_ARCHITECTS) {
			// Architects start on the search view with the results view hidden; the search action
			// swaps the two.
			findViewById(R.id.architects_view).setVisibility(View.GONE);
			findViewById(R.id.search_architects_view).setVisibility(
					View.VISIBLE);
		}

		etSearchString = (EditText) findViewById(R.id.search_edit_clear);
		etSearchString.addTextChangedListener(filterTextWatcher);
		try {
			// Clears rows from an earlier search so the architects list starts empty.
			AutocompleteManager.getInstance().deleteAutocomplete();
		} catch (DBException e1) {
			handleError(e1);
		}

		// Registers this activity with the service helper's listener and binds the service;
		// onResume attaches again and onDestroy unbinds.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);

		// search request will be sent after on "Search" button click.
		etSearchString
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the search action is consumed; any other action returns false so
						// the editor's default handling runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// if search sent close keyboard.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							// architects
							if (requestType == FiltersActivity.REQUEST_CODE_ARCHITECTS) {
								try {
									// Old rows are deleted before the query so the list holds only
									// results for the current text.
									AutocompleteManager.getInstance()
											.deleteAutocomplete();
								} catch (DBException e1) {
									handleError(e1);
								}
								// The dialog cannot be cancelled; it goes away when the
								// autocomplete observer fires or handleError runs.
								filtersDialog = newFiltersDialog();
								filtersDialog.setMessage("Loading...");
								filtersDialog.show();
								requestAutocomplete(etSearchString.getText()
										.toString());
								findViewById(R.id.architects_view).setVisibility(
										View.VISIBLE);
								findViewById(R.id.search_architects_view)
										.setVisibility(View.GONE);
							}
							handled = true;
						}
						return handled;
					}
				});
		// Architects wait for a search and distances need no loading, so only the three stored
		// kinds may start a download.
		switch (requestType) {
		case FiltersActivity.REQUEST_CODE_ARCHITECTS:
			break;
		case FiltersActivity.REQUEST_CODE_PROGRAMMES:
			
			// Set by the data values observer after the last field of this kind is loaded; while
			// set, the stored values are shown with no request.
			if (DataValueManager.getInstance().programmesReceived ) {
				populateList(null);
			} else {
					try {
						// Values of this kind are cleared before they are requested again.
						DataValueManager.getInstance().deleteDataValues("programme");
					} catch (DBException e) {
						handleError(e);
					}
				initData();
			}
			break;
		case FiltersActivity.REQUEST_CODE_STATUSES:
			
			if (DataValueManager.getInstance().statusesReceived ) {
				populateList(null);
			} else {
					try {
						DataValueManager.getInstance().deleteDataValues("status");
					} catch (DBException e) {
						handleError(e);
					}
				initData();
			}

			break;
		case FiltersActivity.REQUEST_CODE_MATERIALS:
			if (DataValueManager.getInstance().materialsReceived ) {
				populateList(null);
			} else {
					try {
						DataValueManager.getInstance().deleteDataValues("material");
					} catch (DBException e) {
						handleError(e);
					}
				initData();
			}

			break;
		case FiltersActivity.REQUEST_CODE_DISTANCE:
			populateList(null);
			break;
		}

	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Without a setResult call, for example when an error alert finishes the screen, the
		// caller gets RESULT_CANCELED.
		Intent returnIntent = new Intent();

		TextView tvSelectedValue = (TextView) v
				.findViewById(android.R.id.text1);
		String strSelectedValue = tvSelectedValue.getText().toString();
		// request type 0: distance
		if (requestType == FiltersActivity.REQUEST_CODE_DISTANCE
				&& distanceUnit.equals("kilometers")) {
			// Kilometre distances return only the text; every other case also returns the row id,
			// which for the distance array adapter is the position.
			returnIntent.putExtra("SelectedArchitect", strSelectedValue);
		} else {
			returnIntent.putExtra("SelectedArchitectID", id);
			returnIntent.putExtra("SelectedArchitect", strSelectedValue);
			if (requestType == FiltersActivity.REQUEST_CODE_ARCHITECTS) {
				// For a cursor adapter the item is the cursor moved to the tapped row, so the
				// architect type is read from that row.
				Cursor row = (Cursor) l.getItemAtPosition(position);
				returnIntent.putExtra("SelectedArchitectType", row.getString(row
						.getColumnIndex(Autocomplete.GET_RESPONSE_COLUMNS.ARCHITECT_TYPE.getName())));
			}
		}
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Proceed preferred data pick-up according request type value.
	 */
	private void initData() {

		filtersDialog = newFiltersDialog();
		filtersDialog.setMessage("Loading...");
		filtersDialog.show();

		// Paging counters live on the manager singleton and are shared with the observer in
		// requestDataFields, so they are reset before the first field.
		DataValueManager.getInstance().TOTAL_NUM_RECORDS = 0;
		DataValueManager.getInstance().PAGE_COUNT = 1;
		try {

			switch (requestType) {
			case FiltersActivity.REQUEST_CODE_ARCHITECTS:
				break;
			case FiltersActivity.REQUEST_CODE_PROGRAMMES:
				dataFieldCursor = DataFieldManager.getInstance()
						.getDataFields("programme");
				if (dataFieldCursor != null) {
					// Puts the cursor on the first field so sendRequest can read its id; an empty
					// cursor is handled by the count check in requestDataFields.
					dataFieldCursor.moveToFirst();
					requestDataFields();
				}
				break;
			case FiltersActivity.REQUEST_CODE_STATUSES:
				dataFieldCursor = DataFieldManager.getInstance().getDataFields(
						"status");
				if (dataFieldCursor != null) {
					dataFieldCursor.moveToFirst();
					requestDataFields();
				}
				break;
			case FiltersActivity.REQUEST_CODE_MATERIALS:
				dataFieldCursor = DataFieldManager.getInstance().getDataFields(
						"material");
				if (dataFieldCursor != null) {
					dataFieldCursor.moveToFirst();
					requestDataFields();
				}
				break;
			case FiltersActivity.REQUEST_CODE_DISTANCE:
				break;

			}
		} catch (DBException e) {
			handleError(e);
		}

	}

	/**
	 * Requests data values for every data field, page by page.
	 * 
	 */
	private void requestDataFields() {

		// No data fields of this kind are stored, so there is nothing to request: the empty list
		// is shown.
		if (dataFieldCursor.getCount() == 0) {
			populateList(null);
			filtersDialog.dismiss();
			return;
		}

		dataValuesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.e("FiltersArchitect", ".onChange");

				// 15 records per page
				if (DataValueManager.getInstance().TOTAL_NUM_RECORDS > (DataValueManager
						.getInstance().PAGE_COUNT - 1)
						* DataValueManager.PER_PAGE) {
					sendRequest();

				} else { // all pages of the current data field received
					Log.e("FiltersArchitect", ".onChange: All records processed");
					// Moves to the next field of this kind; counters are reset so that field
					// starts again from page 1.
					if (dataFieldCursor.moveToNext()) {
						DataValueManager.getInstance().TOTAL_NUM_RECORDS = 0;
						DataValueManager.getInstance().PAGE_COUNT = 1;
						// next cycle of data values requests.
						sendRequest();

					} else {
						// Unregistered after the last field so later changes to data values do not
						// start new requests.
						getContentResolver().unregisterContentObserver(this);
						switch (requestType) {
						case FiltersActivity.REQUEST_CODE_PROGRAMMES:
							// Marks this kind as loaded so reopening the screen shows stored
							// values without a download.
							DataValueManager.getInstance().programmesReceived = true;
							break;
						case FiltersActivity.REQUEST_CODE_STATUSES:
							DataValueManager.getInstance().statusesReceived = true;
							break;
						case FiltersActivity.REQUEST_CODE_MATERIALS:
							DataValueManager.getInstance().materialsReceived = true;
							break;

						default:
							break;
						}
						// Shows the full list, whatever text has been typed meanwhile.
						populateList(null);
						if (filtersDialog != null && filtersDialog.isShowing()) {
							filtersDialog.dismiss();
						}

					}

				}
				
			}

			
		};

		// start initialize data fields (observer first: the answer may come before sendRequest
		// returns)
		getContentResolver().registerContentObserver(
				DataValuesURI.CONTENT_URI, false, dataValuesObserver);
		sendRequest();

	}

	/**
	 * Executes autocomplete request according user entered value.
	 * 
	 * @param lookup
	 *            searching criteria.
	 * 
	 */
	private void requestAutocomplete(String lookup) {
		ContentObserver autocompleteObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.e("FiltersArchitect", ".onChange");

				// One-shot: the observer removes itself on its first notification, so only that
				// change refreshes the list.
				getContentResolver().unregisterContentObserver(this);

				populateList(null);
				if (filtersDialog != null && filtersDialog.isShowing()) {
					filtersDialog.dismiss();
				}
			}
		};
		// autocomplete by default loading the new API-data to DB, so having
		// observer to track data changes (registered first: the answer may come before the query
		// returns).
		getContentResolver().registerContentObserver(
				AutocompleteURI.CONTENT_URI, false, autocompleteObserver);
		// The query is issued for its side effect of loading autocomplete data into storage; the
		// returned cursor is not used, and the observer above reacts to the change.
		getContentResolver()
				.query(AutocompleteURI.CONTENT_URI,
						null,
						Autocomplete.GET_REQUEST_COLUMNS.TITLE.getName(),
						new String[] { lookup }, null);

	}

	/**
	 * Send the chunk of request according data fields by pages.
	 * 
	 * @return data values cursor
	 */
	private Cursor sendRequest() {
		// Reads the id at the cursor's current row, so the cursor must stand on a valid field row
		// before each call.
		long dataFieldId = dataFieldCursor
				.getLong(dataFieldCursor
						.getColumnIndex(DataField.GET_RESPONSE_COLUMNS.DATA_FIELD_ID
								.getName()));
		dataFields.add(dataFieldId);

		// The selection is the three column names joined by commas and the arguments follow the
		// same order: page size, page number, field id; callers ignore the returned cursor.
		return getContentResolver()
				.query(DataValuesURI.CONTENT_URI,
						null,
						DataValue.GET_REQUEST_COLUMNS.PERPAGE.getName() + ","
								+ DataValue.GET_REQUEST_COLUMNS.PAGE.getName()
								+ ","
								+ DataValue.GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName(),
						new String[] {
								String.valueOf(DataValueManager.PER_PAGE),
								String.valueOf(DataValueManager.getInstance().PAGE_COUNT),
								String.valueOf(dataFieldId) }, null);
	}


	private ProgressDialog newFiltersDialog() {
		// Sets the field as well as returning it, so handleError and the observers can dismiss the
		// same dialog.
		filtersDialog = new ProgressDialog(FiltersArchitectsActivity.this);
		filtersDialog.setIndeterminate(true);
		filtersDialog.setCancelable(false);
		return filtersDialog;

	}

	/**
	 * Extract data value according lookup string and create list view.
	 * 
	 * @param lookup
	 *            filter search criteria.
	 */
	private void populateList(String lookup) {
		try {
			// Stays null in the distance case, which sets its own adapter.
			SimpleCursorAdapter adapter = null;
			Cursor filterCursor;
			switch (requestType) {
			case FiltersActivity.REQUEST_CODE_ARCHITECTS:
				filterCursor = AutocompleteManager.getInstance()
						.getAutocompletes();
				adapter = new SimpleCursorAdapter(
						FiltersArchitectsActivity.this,
						android.R.layout.simple_list_item_1, filterCursor,
						new String[] { Autocomplete.GET_RESPONSE_COLUMNS.TITLE
								.getName() }, new int[] { android.R.id.text1 });
				break;
			case FiltersActivity.REQUEST_CODE_PROGRAMMES:
				// A lookup narrows the values by the typed text; null gives every value of the
				// kind.
				if (lookup != null) {
					filterCursor = DataValueManager.getInstance()
							.getDataValueForFilter("programme", lookup);

				} else {
					filterCursor = DataValueManager.getInstance()
							.getDataValueForFilter("programme");

				}

				adapter = new SimpleCursorAdapter(
						FiltersArchitectsActivity.this,
						android.R.layout.simple_list_item_1, filterCursor,
						new String[] { Programme.PROGRAMME_CUR_COL.VALUE.getName() },
						new int[] { android.R.id.text1 });
				break;
			case FiltersActivity.REQUEST_CODE_STATUSES:
				if (lookup != null) {
					filterCursor = DataValueManager.getInstance()
							.getDataValueForFilter("status", lookup);

				} else {
					filterCursor = DataValueManager.getInstance()
							.getDataValueForFilter("status");

				}

				adapter = new SimpleCursorAdapter(
						FiltersArchitectsActivity.this,
						android.R.layout.simple_list_item_1, filterCursor,
						new String[] { Status.STATUS_CUR_COL.VALUE.getName() },
						new int[] { android.R.id.text1 });
				break;
			case FiltersActivity.REQUEST_CODE_MATERIALS:
				if (lookup != null) {
					filterCursor = DataValueManager.getInstance()
							.getDataValueForFilter("material", lookup);

				} else {
					filterCursor = DataValueManager.getInstance()
							.getDataValueForFilter("material");

				}

				adapter = new SimpleCursorAdapter(
						FiltersArchitectsActivity.this,
						android.R.layout.simple_list_item_1, filterCursor,
						new String[] { Material.MATERIALS_CUR_COL.VALUE.getName() },
						new int[] { android.R.id.text1 });
				break;
			case FiltersActivity.REQUEST_CODE_DISTANCE:
				String[] distances = null;
				if (distanceUnit.equals("kilometers")) {
					distances = getResources().getStringArray(
							R.array.filters_distance_km);
				} else {
					distances = getResources().getStringArray(
							R.array.filters_distance_mi);
				}
				ArrayAdapter<String> distanceAdapter = new ArrayAdapter<String>(
						FiltersArchitectsActivity.this,
						android.R.layout.simple_list_item_1, distances);
				// The distance case sets its adapter directly, leaving adapter null so the check
				// below skips it.
				getListView().setAdapter(distanceAdapter);

				break;
			}
			if (adapter != null) {
				getListView().setAdapter(adapter);

			}

		} catch (DBException e) {
			// A storage error ends in the alert, whose OK button finishes the screen.
			e.printStackTrace();
			createAlertDialog(e.getLocalizedMessage());
		}

	}

	/* (non-Javadoc)
	 * @see com.torbebex.buildings.utils.ErrorHandlingInterface#handleError(java.lang.Throwable)
	 */
	@Override
	public void handleError(Throwable error) {
		// The loading dialog is dismissed first so the alert is not left behind it.
		if (filtersDialog != null && filtersDialog.isShowing()) {
			filtersDialog.dismiss();
		}
		error.printStackTrace();
		// Every error passed here shows the same general server message, whatever its cause.
		createAlertDialog(getString(R.string.exc_general_server));

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.d(getClass().getSimpleName(), ".onDestroy");
		// A download still running when the screen closes would otherwise go on with it.
		if (dataValuesObserver != null) {
			// The autocomplete observer is not stored here, as it unregisters itself on its first
			// notification.
			getContentResolver().unregisterContentObserver(dataValuesObserver);
		}
		// Pairs with the bind in onCreate.
		RestfulServiceHelper.getInstance().unbindService(this);
		super.onDestroy();
	}

	/**
	 * Custom alert dialog builder.
	 * 
	 */
	private void createAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable and with a single button, so the user can only leave the screen through
		// OK.
		builder.setCancelable(false)
				.setTitle(R.string.exc_error)
				.setMessage(message)
				.setNeutralButton(R.string.exc_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								FiltersArchitectsActivity.this .finish();
							}
						});
		AlertDialog alert = builder.create();

		alert.show();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		switch (requestType){
		case FiltersActivity.REQUEST_CODE_DISTANCE:
			// One page view per filter kind on each resume; an unknown request type sends nothing.
			AnalyticsTrackerManager.getInstance().trackPageView("/Filters/Distance");
			break;

		case FiltersActivity.REQUEST_CODE_ARCHITECTS:
			AnalyticsTrackerManager.getInstance().trackPageView("/Filters/Architect");
			break;
			
		case FiltersActivity.REQUEST_CODE_PROGRAMMES:
			AnalyticsTrackerManager.getInstance().trackPageView("/Filters/Programme");
			break;
		case FiltersActivity.REQUEST_CODE_STATUSES:
			AnalyticsTrackerManager.getInstance().trackPageView("/Filters/Status");
			break;
		case FiltersActivity.REQUEST_CODE_MATERIALS:
			AnalyticsTrackerManager.getInstance().trackPageView("/Filters/Material");
			break;
		}
		
		// Attaches this activity again on every resume, not only on first start.
		RestfulServiceHelper.getInstance().getListener().attach(this);

	}
	
	/**
	 * Public with a single View parameter, the signature a layout's onClick attribute needs; it
	 * only hands off to UIUtils.goHome.
	 */
	public void onHomeClick(View view) {
		UIUtils.goHome(FiltersArchitectsActivity.this);
	}

}
