/*
 * Binds rows of a buildings cursor to list item views. Column indices are looked up once in the
 * constructor and reused by bindView. bindView fills the title, architect, address and favourite
 * checkbox, computes the distance from the last location given to setCoordinates, and hands the
 * cover image to ImageFetcher. newView inflates each row and stores its child views in a
 * BuildingsViewHolder tag, which bindView depends on. The list reports its scroll state through
 * setScrollStatus and scrollIdle: the fling flag is forwarded to the image fetcher, and scrollIdle
 * rebinds the visible rows.
 */
package com.torbebex.buildings.activity.waf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.ImageLoader;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.model.Building.BUILDING_CUR_COL;
import com.torbebex.buildings.utils.AbstractListAdapter;
import com.torbebex.buildings.utils.Distance;
import com.torbebex.buildings.utils.ImageFetcher;

public class WAFListAdapter extends AbstractListAdapter {

	private ImageLoader mLoader = null;
	private Context mContext = null;
	/**
	 * True while the list is flinging; it is forwarded to DisplayImage on every bind.
	 */
	public boolean mFlinging = false;
	private final LayoutInflater mInflater;
	
	private SharedPreferences settings;
	private String distanceUnit;

	private LoginInterface loginInterface;
	
	private ImageFetcher imageFetcher;

	private ProgressDialog favouriteDialog;

	/**
	 * User position set through setCoordinates; while it is null, rows show no distance.
	 */
	private Location location;
	
	private ContentObserver favouritesObserver;

	/**
	 * Per-row cache of child views, stored as the row's tag by newView so that bindView skips
	 * findViewById.
	 */
	private static final class BuildingsViewHolder {
		public TextView title, architect, distance, address;
		public ImageView headerImage;
		public CheckBox is_favourite;
		public ProgressBar progressBar;
	}

	/**
	 * Resolved once from the constructor's cursor, so any cursor bound later must keep the same
	 * column layout; getColumnIndex gives -1 for a missing column.
	 */
	private final int mTitleIndex, mArchitectIndex, mCountryIndex,
			mAddressIndex, mCoverImageIdIndex, mCoverImageListIndex,
			mIsFavouriteIndex;

	public WAFListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, LoginInterface loginInterface) {
		super(context, layout, c, from, to);

		mInflater = LayoutInflater.from(context);
		mLoader = new ImageLoader(this, context);
		imageFetcher = new ImageFetcher(context);
		mContext = context;
		
		this.loginInterface = loginInterface;

		mTitleIndex = c.getColumnIndex(BUILDING_CUR_COL.TITLE.getName());
		mArchitectIndex = c.getColumnIndex(BUILDING_CUR_COL.ARCHITECT.getName());
		mCountryIndex = c.getColumnIndex(BUILDING_CUR_COL.COUNTRY_VAL.getName());
		mAddressIndex = c.getColumnIndex(BUILDING_CUR_COL.LOCATION.getName());
		mCoverImageIdIndex = c.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_ID.getName());
		mCoverImageListIndex = c.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_LIST.getName());
		mIsFavouriteIndex = c.getColumnIndex(BUILDING_CUR_COL.IS_FAVOURITE.getName());

		// Dismisses favouriteDialog when the observed content changes, running on the looper of
		// the thread that built the adapter, since it uses a plain new Handler().
		favouritesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				//Dismiss the progressDialog when the content is updated
				if (favouriteDialog != null
						&& favouriteDialog.isShowing())
					favouriteDialog.dismiss();
			}
		};		
		
		//Read the preferred distance unit
		settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Defaults to "mi" when the preference has never been set.
		distanceUnit = settings.getString("pref_key_units", "mi");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		BuildingsViewHolder viewHolder = (BuildingsViewHolder) view.getTag();

		String title = cursor.getString(mTitleIndex);
		
		// An empty title or the literal string "null" is shown as blank.
		if (title.length() > 0 && !title.equals("null"))
			viewHolder.title.setText(cursor.getString(mTitleIndex));
		else
			viewHolder.title.setText("");

		viewHolder.architect.setText(cursor.getString(mArchitectIndex));

		// Builds a Location from the row's LAT and LON columns; the provider name only labels it.
		// Only "kilometers" selects km (mode 0), while any other unit, including the default "mi",
		// shows miles (mode 1), formatted to two decimals such as "3.47 miles".
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(cursor.getDouble(cursor.getColumnIndex(BUILDING_CUR_COL.LAT.getName())));
		loc.setLongitude(cursor.getDouble(cursor.getColumnIndex(BUILDING_CUR_COL.LON.getName())));
		
		//Re-read the unit in case the setting changed
		distanceUnit = settings.getString("pref_key_units", "mi");
		
		//No distance while no location is known (manual location and no fix yet)
		if(location == null)
			viewHolder.distance.setText("");
		else if(distanceUnit.equals("kilometers"))
			viewHolder.distance.setText(String.format("%.2f",
					Distance.calculateDistance(location, loc, 0)) + " km");
		else 
			viewHolder.distance.setText(String.format("%.2f",
					Distance.calculateDistance(location, loc, 1)) + " miles");

		viewHolder.address.setText(cursor.getString(mAddressIndex));

		// doToggles runs before the new listener is attached, so setting the checkbox for a
		// recycled row cannot fire the previous row's listener.
		doToggles(viewHolder, cursor);
		
		long building_id = cursor.getLong(cursor
				.getColumnIndex(BUILDING_CUR_COL.ID.getName()));

		// Each bind attaches a fresh listener that captures this row's id, so a tap reports the
		// building now shown rather than one from an earlier bind of the recycled view.
		viewHolder.is_favourite
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						loginInterface.onLoginRequired(building_id, isChecked);
				}
			});
		// DEBUGGING
		Log.d("WAF", ".bindView():ImageForURL:" + cursor.getString(mCoverImageListIndex));
		// Tag the image view with its URL so the fetcher can match it to the row
		viewHolder.headerImage.setTag(cursor.getString(mCoverImageListIndex));
		// The current fling flag is passed along with the image view and its progress bar; the
		// cast requires the adapter to have been built with an Activity context.
		imageFetcher.DisplayImage(cursor.getString(mCoverImageListIndex), (Activity) mContext, viewHolder.headerImage, viewHolder.progressBar, mFlinging);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the row to the parent itself.
		final View view = mInflater.inflate(R.layout.buildings_list_item, parent,
				false);

		BuildingsViewHolder viewHolder = new BuildingsViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.buildingTitle);
		viewHolder.architect = (TextView) view
				.findViewById(R.id.buildingArchitect);
		viewHolder.is_favourite = (CheckBox) view
				.findViewById(R.id.buildingCollections);
		viewHolder.distance = (TextView) view
				.findViewById(R.id.buildingDistance);
		viewHolder.address = (TextView) view
				.findViewById(R.id.buildingAddress);
		viewHolder.headerImage = (ImageView) view
				.findViewById(R.id.buildingHeaderImage);
		viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.buildings_list_progressbar);

		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void scrollIdle(AbsListView view) {
		// Rebinding every visible row reruns DisplayImage with the updated mFlinging value.
		notifyDataSetChanged();
	}

	@Override
	public void setScrollStatus(boolean scroll) {

		mFlinging = scroll;

	}

	public ImageLoader getLoader() {

		return mLoader;

	}

	public Context getContext() {

		return mContext;

	}

	/**
	 * Takes effect on the next bind, so rows already on screen keep their old distance until the
	 * list rebinds them.
	 */
	public void setCoordinates(Location location) {
		this.location = location;

	}

	private void doToggles(BuildingsViewHolder viewHolder, Cursor cursor) {
		// The listener is removed first so that setChecked below cannot report a change for this
		// row.
		viewHolder.is_favourite.setOnCheckedChangeListener(null);
		
		// Logged-out users always see an unchecked box whatever the favourite column holds; when
		// logged in, only the value 1 counts as checked.
		if (AuthenticationManager.getInstance().isLoggedIn()) {
			viewHolder.is_favourite.setChecked(cursor
					.getInt(mIsFavouriteIndex) == 1);
		} else {
			viewHolder.is_favourite.setChecked(false);
		}

	}

}
