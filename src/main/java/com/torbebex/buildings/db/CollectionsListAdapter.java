/*
 * Binds building rows from a cursor into list items that show title, architect, address, distance,
 * a favourite checkbox and a cover image. newView inflates each row once and caches its child
 * views in a holder stored as the view tag, and bindView refills that holder for each row it is
 * given. Distances are measured from the location passed to setCoordinates, in the unit read from
 * the default shared preferences. The caller reports fling state through setScrollStatus, which is
 * passed on to ImageFetcher; scrollIdle then rebinds the visible rows.
 */
package com.torbebex.buildings.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.model.Building.BUILDING_CUR_COL;
import com.torbebex.buildings.utils.AbstractListAdapter;
import com.torbebex.buildings.utils.Distance;
import com.torbebex.buildings.utils.ImageFetcher;

public class CollectionsListAdapter extends AbstractListAdapter {

	private static final String TAG = CollectionsListAdapter.class
			.getSimpleName();

	public static final int TYPE_BUILDING_ITEM = 0;

	public static final int TYPE_FEATURED = 1;
	
	private final LayoutInflater mInflater;

	private final int mTitleIndex;

	private final int mArchitectIndex;

	private final int mCountryIndex;

	private final int mAddressIndex;

	private final int mCoverImageIdIndex;

	private final int mCoverImageListIndex;

	private final int mIsFavouriteIndex;

	private Context mContext = null;

	private boolean mFlinging = false;

	private ImageFetcher imageFetcher;

	private Location location;
	
	private SharedPreferences settings;
	
	private String distanceUnit;

	public CollectionsListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		Log.d(TAG, ".BuildingsListAdapter");

		mInflater = LayoutInflater.from(context);
		mContext = context;
		imageFetcher = new ImageFetcher(context);
		// Column positions are looked up once, so every cursor bound later must have the same
		// columns as the constructor's cursor; a missing column gives -1.
		mTitleIndex = c.getColumnIndex(BUILDING_CUR_COL.TITLE.getName());
		mArchitectIndex = c.getColumnIndex(BUILDING_CUR_COL.ARCHITECT.getName());
		mCountryIndex = c.getColumnIndex(BUILDING_CUR_COL.COUNTRY_VAL.getName());
		mAddressIndex = c.getColumnIndex(BUILDING_CUR_COL.LOCATION.getName());
		mCoverImageIdIndex = c
				.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_ID.getName());
		mCoverImageListIndex = c
				.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_LIST.getName());
		mIsFavouriteIndex = c
				.getColumnIndex(BUILDING_CUR_COL.IS_FAVOURITE.getName());
		
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		distanceUnit = settings.getString("pref_key_units", "mi");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final BuildingsViewHolder viewHolder = (BuildingsViewHolder) view.getTag();

		viewHolder.title.setText(cursor.getString(mTitleIndex));
		viewHolder.architect.setText(cursor.getString(mArchitectIndex));
		
		// Copies the current location and moves it to this building's coordinates, so
		// setCoordinates must have been called before any row is bound.
		Location loc = new Location(location);
		loc.setLatitude(cursor.getDouble(cursor.getColumnIndex(BUILDING_CUR_COL.LAT.getName())));
		loc.setLongitude(cursor.getDouble(cursor.getColumnIndex(BUILDING_CUR_COL.LON.getName())));
		
		// The unit is read again on every bind, so a preference change shows on the next rebind
		// without a new adapter. Only the exact value "kilometers" selects mode 0; the default
		// "mi" and any other value give miles, e.g. 3.456 becomes "3.46mi".
		distanceUnit = settings.getString("pref_key_units", "mi");
		if (distanceUnit.equals("kilometers")){
			double dist_km = Distance.calculateDistance( location, loc, 0);
			viewHolder.distance.setText(String.format("%.2f", dist_km) + "km");
		}
		else{
			double dist_mi = Distance.calculateDistance( location, loc, 1);
			viewHolder.distance.setText(String.format("%.2f", dist_mi) + "mi");
		}
		
		viewHolder.address.setText(cursor.getString(mAddressIndex));
		// The old listener is removed before setting the state, because a recycled row still holds
		// the listener of its previous building, and setChecked would otherwise add or remove that
		// building's favourite.
		viewHolder.is_favourite.setOnCheckedChangeListener(null);
		viewHolder.is_favourite.setChecked(cursor.getInt(mIsFavouriteIndex) == 1);

		// The id is captured as final so the new listener acts on the building of this bind.
		final long building_id = cursor.getLong(cursor
				.getColumnIndex(BUILDING_CUR_COL.ID.getName()));

		viewHolder.is_favourite.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, ".onCheckedChanged");
				if(isChecked) {
					FavouritesManager.getInstance()
							.addToFavourites(building_id, mContext);
				} else {
					FavouritesManager.getInstance().removeFromFavourites(
							building_id, mContext);
				}
			}
		});

		Log.d(TAG, ".bindView():ImageForURL:"
				+ cursor.getString(mCoverImageListIndex));
		// Tags the image view with the same URL that is handed to ImageFetcher for this row.
		viewHolder.headerImage.setTag(cursor.getString(mCoverImageListIndex));
		// The context given to the constructor must be an Activity, or this cast throws.
		imageFetcher.DisplayImage(cursor.getString(mCoverImageListIndex),
				(Activity) mContext, viewHolder.headerImage,
				viewHolder.progressBar, mFlinging);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater
				.inflate(R.layout.buildings_list_item, parent, false);

		final BuildingsViewHolder holder = new BuildingsViewHolder();

		holder.title = (TextView) view.findViewById(R.id.buildingTitle);
		holder.architect = (TextView) view
				.findViewById(R.id.buildingArchitect);
		holder.is_favourite = (CheckBox) view
				.findViewById(R.id.buildingCollections);
		holder.distance = (TextView) view.findViewById(R.id.buildingDistance);
		holder.address = (TextView) view.findViewById(R.id.buildingAddress);
		holder.headerImage = (ImageView) view
				.findViewById(R.id.buildingHeaderImage);
		holder.progressBar = (ProgressBar) view
				.findViewById(R.id.buildings_list_progressbar);

		holder.is_favourite.setOnCheckedChangeListener(null);
		// The checkbox starts hidden; bindView still sets its state and listener.
		holder.is_favourite.setVisibility(View.GONE);
		// Tag the view holder.
		view.setTag(holder);

		return view;
	}

	@Override
	public void scrollIdle(AbsListView view) {
		// Triggers bindView for the visible rows again, so their images are requested with the
		// current mFlinging value.
		notifyDataSetChanged();
	}

	@Override
	public void setScrollStatus(boolean isFling) {
		// Read by bindView and passed to ImageFetcher with each image request.
		this.mFlinging = isFling;
	}

	public Context getContext() {
		return mContext;
	}

	private final class BuildingsViewHolder {

		public TextView title;
		public TextView architect;
		public CheckBox is_favourite;
		public TextView distance;
		public TextView address;
		public ImageView headerImage;
		public ProgressBar progressBar;
	}

	public void setCoordinates(Location loc) {
		// The location is dereferenced here, so it must not be null.
		Log.e("COLLECTION","setCoordinates. Lat = "+loc.getLatitude() + " Lon = " +loc.getLongitude());
		
		this.location = loc;
	}
}
