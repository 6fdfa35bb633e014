/*
 * Drives the building profile screen. onCreate reads the extras, binds to the REST service and
 * prepares four content observers. onServiceStarted, which does its work only once, registers two
 * of them and issues provider queries whose side effect is loading media, comments and the
 * profile. Each building change then rebuilds the adapter through showBuilding. Favourite, comment
 * and check-in actions pass through a login first and resume in onActivityResult when that login
 * had to open a screen, while the orientation sensor turns the adapter's arrow whenever the screen
 * is in front.
 */
package com.torbebex.buildings.activity.profile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.comments.CommentsActivity;
import com.torbebex.buildings.activity.comments.NewCommentActivity;
import com.torbebex.buildings.activity.gallery.PhotoGridActivity;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.ServiceStarter;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.CommentManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.map.OBMapActivity;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.storage.BuildingsURI;
import com.torbebex.buildings.storage.CheckInURI;
import com.torbebex.buildings.storage.CommentURI;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.storage.MediaURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ListAdapterScrollListener;
import com.torbebex.buildings.utils.UIUtils;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.net.SocketException;

/**
 * Shows one building (extra building_id, and is_nearby from the Nearby tab) as the rows of
 * BuildingProfileAdapter. The profile, its first media page and its first comments page are
 * requested once the service is bound; the rows are then rebuilt from the local tables whenever
 * the provider notifies a change.
 */
public class BuildingProfileActivity extends ListActivity implements ErrorHandlingInterface, LoginInterface,
		ServiceStarter, SensorEventListener {

	/**
	 * Log tag; only the building observer logs with it.
	 */
	private static final String TAG = BuildingProfileActivity.class.getSimpleName();

	/**
	 * Request codes for the login screen. onActivityResult uses them to tell which action the
	 * login was for, and then resumes that action.
	 */
	private static final int REQUEST_CODE_LOGIN = 1, REQUEST_CODE_COMMENT = 2, REQUEST_CODE_CHECKIN = 3;
	/**
	 * Server id of the shown building, 0 when the intent has no building_id extra; it keys every
	 * query and every screen started from here.
	 */
	private int buildingId;
	/**
	 * Handed unchanged to the adapter.
	 */
	private boolean isNearby;
	/**
	 * Set by the first onServiceStarted. Until then onRestart does not reload, because the first
	 * request is still to come.
	 */
	private boolean isRequestSent;
	/**
	 * Null until the first building cursor arrives. The data observer, the sensor handler and
	 * onActivityResult all check for that before touching it.
	 */
	private BuildingProfileAdapter mAdapter;
	/**
	 * Each dialog is shown by its action and dismissed by the matching observer or by handleError;
	 * all three are dismissed again in onDestroy.
	 */
	private ProgressDialog profileDialog, favouriteDialog, checkinDialog;
	/**
	 * Created in onCreate but registered later: buildingObserver and dataObserver in
	 * onServiceStarted, favouritesObserver and checkinObserver each time their action starts.
	 */
	private ContentObserver buildingObserver, dataObserver, favouritesObserver, checkinObserver;
	private SensorManager sensorManager;
	private Sensor orientation;
	/**
	 * Last heading handed to the adapter, as values[0] of the orientation sensor. It only changes
	 * on a reading that differs from it by 5 or more.
	 */
	private float azimuth;
	/**
	 * Arguments of the last favourite request, kept across the login screen so onActivityResult
	 * can repeat that request.
	 */
	public long lastBuildingId;
	public boolean lastAddtoFav;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.building_profile);

		buildingId = getIntent().getIntExtra("building_id", 0);
		isNearby = getIntent().getBooleanExtra("is_nearby", false);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// May be null on a device without a compass; the arrow then keeps azimuth 0.
		orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// The profile is requested only in onServiceStarted, once this binding completes.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this, this);

		// Shown at once and cancelable. It stays until the first building change, an error, or a
		// cancel by the user.
		profileDialog = showProgressDialog(getString(R.string.lbl_list_loading));

		// The profile handler notifies BuildingsURI; favourite changes are notified there too.
		buildingObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d(TAG, ".onChange");
				// The dialog is dismissed only while it still shows, so later notifications leave
				// it alone.
				if (profileDialog != null && profileDialog.isShowing()) {
					profileDialog.dismiss();
				}
				try {
					// Each change reads a fresh cursor from the local table, and showBuilding then
					// puts it in place of the adapter's current one.
					showBuilding(BuildingsManager.getInstance().getCursorBuildingByBuildingId(buildingId));
				} catch (DBException e) {
					handleError(e);
				}
			}
		};

		// Media and comments rows read their tables on every bind, so a rebind is enough.
		dataObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Notifications that arrive before the first building cursor are dropped; the rows
				// read their tables when the adapter is first set.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		};

		favouritesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Only the dialog is handled here; nothing is read again.
				if (favouriteDialog != null && favouriteDialog.isShowing()) {
					favouriteDialog.dismiss();
				}
			}
		};

		// One-shot: each check-in registers it again.
		checkinObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Because the observer unregisters first, a second notification cannot show the
				// toast twice.
				getContentResolver().unregisterContentObserver(checkinObserver);
				// If the user cancelled the dialog, no toast appears.
				if (checkinDialog != null && checkinDialog.isShowing()) {
					checkinDialog.dismiss();
					Toast.makeText(BuildingProfileActivity.this, R.string.profile_checked_in, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void onServiceStarted() {
		// Later bindings of other screens call this again while this screen is the starter.
		if (isRequestSent) {
			return;
		}
		isRequestSent = true;
		// With notifyForDescendants false, only notifications on these exact URIs or their
		// ancestors arrive, not ones on a child path such as a single building's URI.
		getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, buildingObserver);
		getContentResolver().registerContentObserver(MediaURI.CONTENT_URI, false, dataObserver);
		getContentResolver().registerContentObserver(CommentURI.CONTENT_URI, false, dataObserver);
		try {
			// The media strip shows 5 pictures; with fewer cached, the first page is loaded anew.
			if (!MediaManager.getInstance().isBuildingProfilePictures(buildingId)) {
				// Dropping the partial set and resetting PAGE_COUNT makes the next media page
				// fetched be page 1 again.
				MediaManager.getInstance().deleteAllMediasForBuilding(buildingId);
				MediaManager.getInstance().PAGE_COUNT = 1;
				// The cursor is only a trigger and is closed at once. Column names in the
				// selection and the values in selectionArgs follow the same order; for building 42
				// the values are "42", "1" and RECORDS_PER_PAGE.
				close(getContentResolver().query(MediaURI.CONTENT_URI, null,
						Media.GET_REQUEST_COLUMNS.BUILDING_ID.getName() + "," + Media.GET_REQUEST_COLUMNS.PAGE.getName() + ","
								+ Media.GET_REQUEST_COLUMNS.PER_PAGE.getName(),
						new String[] { String.valueOf(buildingId), String.valueOf(1), String.valueOf(MediaManager.RECORDS_PER_PAGE) }, null));
			}
		} catch (DBException e) {
			handleError(e);
		}
		// The comments row shows the newest stored comment of this building.
		CommentManager.getInstance().PAGE_COUNT = 1;
		// Here too the query only triggers the load, and the resulting CommentURI notification
		// reaches dataObserver. The values follow the names in order: the building id, PER_PAGE,
		// page 1, then the CREATED_AT response column name as the sort key.
		close(getContentResolver().query(CommentURI.CONTENT_URI, null,
				Comment.GET_REQUEST_COLUMNS.BUILDING_ID.getName() + "," + Comment.GET_REQUEST_COLUMNS.PER_PAGE.getName() + ","
						+ Comment.GET_REQUEST_COLUMNS.PAGE.getName() + "," + Comment.GET_REQUEST_COLUMNS.ORDER_BY.getName(),
				new String[] { String.valueOf(buildingId), String.valueOf(CommentManager.PER_PAGE), String.valueOf(1),
						Comment.GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, null));
		// The provider answers with the stored profile and loads the current one from the server.
		showBuilding(getContentResolver().query(
				BuildingsURI.CONTENT_URI.buildUpon().appendPath(String.valueOf(buildingId)).build(), null, null, null,
				null));
	}

	/**
	 * Null-safe, since a provider query may return null.
	 */
	private void close(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Gives the adapter the building cursor (its old cursor is closed) and the sections it has.
	 */
	private void showBuilding(Cursor c) {
		// A null cursor leaves the screen unchanged.
		if (c == null) {
			return;
		}
		// Row count before the update. It stays 0 for a new adapter, so any non-empty first result
		// sets the adapter.
		int count = 0;
		if (mAdapter == null) {
			mAdapter = new BuildingProfileAdapter(this, R.layout.building_profile, c,
					new String[] { Building.BUILDING_CUR_COL.TITLE.getName() }, new int[] { R.id.building_profile_title },
					buildingId, isNearby, this, this);
			Location location = BuildingsManager.getInstance().getLastLocation();
			// Without a last fix, an empty network Location is used, whose latitude and longitude
			// are both 0.
			if (location == null) {
				location = new Location(LocationManager.NETWORK_PROVIDER);
			}
			mAdapter.setCoordinates(location);
			// A new adapter starts from the last stored heading, so the arrow does not jump back
			// to 0.
			mAdapter.setAzimuth(azimuth);
		} else {
			count = mAdapter.getCount();
			mAdapter.changeCursor(c);
		}
		String description = null;
		// Only the first row is read. An empty cursor leaves description null, and the description
		// section is hidden.
		if (c.moveToFirst()) {
			description = c.getString(c.getColumnIndex(Building.BUILDING_CUR_COL.DESCRIPTION.getName()));
		}
		// For example, null, "" or "null" give false, while any real text gives true.
		mAdapter.setHasDescription(description != null && description.length() > 0 && !description.equals("null"));
		Cursor programme = null;
		try {
			// The matrix cursor is needed only for its count. It is closed in finally even on a
			// DBException, which leaves the previous programme flag as it was.
			programme = BuildingsManager.getInstance().getMatrixValuesForType("programme", buildingId);
			mAdapter.setHasProgramme(programme != null && programme.getCount() > 0);
		} catch (DBException e) {
			handleError(e);
		} finally {
			close(programme);
		}
		// The list reads the number of row types only when the adapter is set.
		if (mAdapter.getCount() != count) {
			setListAdapter(mAdapter);
			// A fresh scroll listener is attached along with each new adapter setting.
			getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A row is known by the views it holds, since the adapter skips absent sections.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The checks run in this order and the first match wins, so a row holding several of these
		// views acts as the first one found.
		if (v.findViewById(R.id.building_profile_mediaImage1) != null) {
			showPhotos();
		} else if (v.findViewById(R.id.building_profile_description) != null) {
			Intent i = new Intent(this, BuildingDescriptionActivity.class);
			i.putExtra("building_id", buildingId);
			startActivity(i);
		} else if (v.findViewById(R.id.building_profile_comments_count) != null) {
			Intent i = new Intent(this, CommentsActivity.class);
			i.putExtra("building_id", buildingId);
			startActivity(i);
		} else if (v.findViewById(R.id.building_profile_address_detail) != null) {
			showMap();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.building_profile_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_comment:
			onAddComment(null);
			break;
		case R.id.menu_add_photo:
			showPhotos();
			break;
		case R.id.menu_directions:
			showMap();
			break;
		}
		return false;
	}

	private void showPhotos() {
		Intent i = new Intent(this, PhotoGridActivity.class);
		i.putExtra("building_id", buildingId);
		startActivity(i);
	}

	private void showMap() {
		Intent i = new Intent(this, OBMapActivity.class);
		i.putExtra(OBMapActivity.PARAM_SECTION, OBMapActivity.SECTION_PROFILE);
		// OBMapActivity reads the id as a long.
		i.putExtra(OBMapActivity.PARAM_BUILDING_ID, (long) buildingId);
		startActivity(i);
	}

	/**
	 * Adding a comment needs a login first, as in CommentsActivity.
	 */
	public void onAddComment(View v) {
		// When login returns true the comment screen opens now. Otherwise onActivityResult opens
		// it once the login screen returns RESULT_OK.
		if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_COMMENT)) {
			addComment();
		}
	}

	private void addComment() {
		Intent i = new Intent(this, NewCommentActivity.class);
		i.putExtra("building_id", buildingId);
		startActivity(i);
	}

	/**
	 * The check-in button is shown only when the profile was opened from Nearby.
	 */
	public void onCheckInClick(View v) {
		if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_CHECKIN)) {
			doCheckIn();
		}
	}

	private void doCheckIn() {
		// The observer is registered before the query, so the check-in notification cannot arrive
		// unobserved.
		getContentResolver().registerContentObserver(CheckInURI.CONTENT_URI, false, checkinObserver);
		checkinDialog = showProgressDialog(getString(R.string.profile_checkin_loading));
		// The provider takes the whole selection as the building id.
		close(getContentResolver().query(CheckInURI.CONTENT_URI, null, String.valueOf(buildingId), null, null));
	}

	@Override
	public void onLoginRequired(long building, boolean addToFav) {
		// Saved before the login, which may leave this screen; onActivityResult reads them back.
		lastBuildingId = building;
		lastAddtoFav = addToFav;
		// The id here comes from the caller's argument, not from this screen's buildingId field.
		if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_LOGIN)) {
			doFavourites(building, addToFav);
		}
	}

	private void doFavourites(long buildingId, boolean addToFav) {
		// Registered anew for each request; its only job is to close the dialog shown next.
		getContentResolver().registerContentObserver(FavouritesURI.CONTENT_URI, false, favouritesObserver);
		if (addToFav) {
			favouriteDialog = showProgressDialog(getString(R.string.lbl_building_add_favourites));
			FavouritesManager.getInstance().addToFavourites(buildingId, this);
		} else {
			favouriteDialog = showProgressDialog(getString(R.string.lbl_building_remove_favourites));
			FavouritesManager.getInstance().removeFromFavourites(buildingId, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				doFavourites(lastBuildingId, lastAddtoFav);
			} else if (mAdapter != null) {
				// Puts the favourite box back to its stored state.
				mAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_COMMENT:
			// Only RESULT_OK resumes; a cancelled login drops the comment.
			if (resultCode == RESULT_OK) {
				addComment();
			}
			break;
		case REQUEST_CODE_CHECKIN:
			// A cancelled login leaves the check-in undone.
			if (resultCode == RESULT_OK) {
				doCheckIn();
			}
			break;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Rebinding redraws the whole profile, so small turns are skipped.
		if (mAdapter != null && Math.abs(event.values[0] - azimuth) >= 5) {
			azimuth = event.values[0];
			mAdapter.setAzimuth(azimuth);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page path carries the building id, for example "/Profile/42".
		AnalyticsTrackerManager.getInstance().trackPageView("/Profile/" + buildingId);
		// Repeats the attach from onCreate each time the screen comes back to the front.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		// Without an orientation sensor nothing is registered, and the unregister in onPause then
		// has nothing to remove.
		if (orientation != null) {
			sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Back from another screen (a comment posted, a login): the record is loaded again, so counts
	 * and the favourite box follow the server.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isRequestSent) {
			// The cursor only triggers the load; the building notification that follows rebuilds
			// the rows.
			close(getContentResolver().query(
					BuildingsURI.CONTENT_URI.buildUpon().appendPath(String.valueOf(buildingId)).build(), null, null,
					null, null));
		}
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so no readings arrive while the screen is in
		// the background.
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Observers go first, so no late notification reaches the dialogs or the adapter while
		// they are torn down.
		getContentResolver().unregisterContentObserver(buildingObserver);
		getContentResolver().unregisterContentObserver(dataObserver);
		getContentResolver().unregisterContentObserver(favouritesObserver);
		getContentResolver().unregisterContentObserver(checkinObserver);
		dismiss(profileDialog);
		dismiss(favouriteDialog);
		dismiss(checkinDialog);
		if (mAdapter != null) {
			// Passing null makes the adapter close its current building cursor.
			mAdapter.changeCursor(null);
		}
		// Unbinds from the service only after the local cleanup.
		RestfulServiceHelper.getInstance().unbindService(this);
		super.onDestroy();
	}

	@Override
	public void handleError(Throwable e) {
		e.printStackTrace();
		// All three dialogs close, since the failing request may belong to any pending action.
		dismiss(profileDialog);
		dismiss(favouriteDialog);
		dismiss(checkinDialog);
		// Network and server failures get the generic text. Other errors show their own message,
		// and one without a message falls back to the same generic text.
		if ((e instanceof ConnectionException) || (e instanceof SocketException) || e instanceof ServerException) {
			createAlertDialog(getString(R.string.exc_general_server));
		} else if (e.getMessage() != null) {
			createAlertDialog(e.getMessage());
		} else {
			createAlertDialog(getString(R.string.exc_general_server));
		}
	}

	private void dismiss(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Shows a cancelable progress dialog with the given message.
	 */
	private ProgressDialog showProgressDialog(String message) {
		// Indeterminate, so only a spinner shows; callers keep the returned dialog so they can
		// dismiss it later.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setMessage(message);
		dialog.show();
		return dialog;
	}

	private void createAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the OK button closes the alert.
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(message)
				.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onHomeClick(View view) {
		UIUtils.goHome(this);
	}
}
