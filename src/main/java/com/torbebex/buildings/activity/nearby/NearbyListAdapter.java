/*
 * Binds rows of a building cursor to list item views showing title, architect, distance, address,
 * a favourite checkbox and a cover image. newView inflates each row and caches its child views in
 * a BuildingsViewHolder kept as the view's tag, and bindView fills that holder from the current
 * cursor row. Favourite toggles are passed to the LoginInterface with the row's building id.
 * Scroll callbacks record whether the list is flinging, pass that to the image fetcher, and rebind
 * the rows when scrolling goes idle.
 */
package com.torbebex.buildings.activity.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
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
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.utils.AbstractListAdapter;
import com.torbebex.buildings.utils.ImageDownloader;
import com.torbebex.buildings.utils.ImageFetcher;

public class NearbyListAdapter extends AbstractListAdapter {
	private static final String TAG = NearbyListAdapter.class.getSimpleName();
	public static final int TYPE_FEATURED = 1;
	public static final int TYPE_BUILDING_ITEM = 0;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private final LayoutInflater mInflater;
	private Context mContext = null;
	private LoginInterface loginInterface;
	private ImageFetcher imageFetcher;
	private Location location;
	private String distanceUnit;
	private SharedPreferences settings;
	private boolean mFlinging = false;

	/**
	 * Observes when the favourite has been updated
	 */
	private ContentObserver favouritesObserver;

	/**
	 * Progress dialog dismissed when a favourite is updated
	 */
	private ProgressDialog favouriteDialog;

	/**
	 * Column positions are looked up once, from the cursor given to the constructor, so the cursor
	 * later bound is assumed to have the same column layout; getColumnIndex gives -1 for a missing
	 * column.
	 */
	private final int mTitleIndex;
	private final int mArchitectIndex;
	private final int mDistanceIndex;
	private final int mAddressIndex;
	private final int mCoverImageIdIndex;
	private final int mCoverImageListIndex;
	private final int mIsFavouriteIndex;

	public NearbyListAdapter(final Context context, final int layout,
			final Cursor c, final String[] from, final int[] to, LoginInterface loginInterface) {
		super(context, layout, c, from, to);
		Log.d(TAG, ".BuildingsListAdapter");
		mInflater = LayoutInflater.from(context);
		imageFetcher = new ImageFetcher(context);
		mContext = context;
		this.loginInterface = loginInterface;

		mTitleIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName());
		mArchitectIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.ARCHITECT.getName());
		mDistanceIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.DISTANCE.getName());
		mAddressIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.LOCATION.getName());
		mCoverImageIdIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName());
		mCoverImageListIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName());
		mIsFavouriteIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.IS_FAVOURITE.getName());

		// The Handler is created on the constructing thread, so onChange runs there and can
		// dismiss the dialog directly; it only dismisses a dialog that is set and still showing.
		favouritesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(final boolean selfChange) {
				if (NearbyListAdapter.this.favouriteDialog != null
						&& NearbyListAdapter.this.favouriteDialog.isShowing()) {
					NearbyListAdapter.this.favouriteDialog.dismiss();
				}
			}

		};

		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Any stored value other than "kilometers" is shown in miles, including this default of
		// "mi".
		distanceUnit = settings.getString("pref_key_units", "mi");

	}

	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {

		// The cast relies on newView having stored a BuildingsViewHolder as the tag of every row
		// view.
		final BuildingsViewHolder viewHolder = (BuildingsViewHolder) view
				.getTag();

		// Update the text views
		String title = cursor.getString(mTitleIndex);
		// A blank title or the literal text "null" from the cursor is shown as an empty title.
		if (title.length() > 0 && !title.equals("null")) {
			viewHolder.title.setText(cursor.getString(mTitleIndex));
		} else {
			viewHolder.title.setText("");
		}
		viewHolder.architect.setText(cursor.getString(mArchitectIndex));

		Location buildingLocation = new Location(location);
		buildingLocation.setLatitude(cursor.getDouble(cursor
				.getColumnIndex(Building.BUILDING_CUR_COL.LAT.getName())));
		buildingLocation.setLongitude(cursor.getDouble(cursor
				.getColumnIndex(Building.BUILDING_CUR_COL.LON.getName())));
		// The unit is read again on every bind, so a changed preference shows up the next time
		// rows are rebound, without a new adapter.
		distanceUnit = settings.getString("pref_key_units", "mi");
		// Stored distance is in miles; convert when kilometers are preferred
		if (distanceUnit.equals("kilometers")) {
			// The formatted number has two decimals, for example a stored 2.5 becomes 2.5 ×
			// 1.609344 = 4.02336, shown as "4.02km".
			viewHolder.distance
					.setText(String
									.format("%.2f",
											cursor.getDouble(cursor
													.getColumnIndex(Building.BUILDING_CUR_COL.DISTANCE
															.getName())) * 1.609344)
							+ "km");
		} else {
			viewHolder.distance
					.setText(String
									.format("%.2f",
											cursor.getDouble(cursor
													.getColumnIndex(Building.BUILDING_CUR_COL.DISTANCE
															.getName())))
							+ "mi");
		}

		viewHolder.address.setText(cursor.getString(mAddressIndex));
		// The listener is cleared first because row views are recycled: setChecked would otherwise
		// fire the previous row's listener with the previous building id.
		viewHolder.is_favourite.setOnCheckedChangeListener(null);
		if (AuthenticationManager.getInstance().isLoggedIn()) {
			// A stored value of exactly 1 means favourite; signed-out users always see the box
			// unchecked.
			viewHolder.is_favourite.setChecked(cursor.getInt(mIsFavouriteIndex)==1);
		} else {
			viewHolder.is_favourite.setChecked(false);
		}
		final long building_id = cursor.getLong(cursor
				.getColumnIndex("_id"));
		// The new listener captures this row's id, so a later toggle reports the building the view
		// currently shows.
		viewHolder.is_favourite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						loginInterface.onLoginRequired(building_id,isChecked);
					}
				});
		
		Log.d(TAG, ".bindView():ImageForURL:" + cursor.getString(mCoverImageListIndex));
		// The view is tagged with the URL it is about to request, giving the fetcher a way to tell
		// which URL the view currently belongs to.
		viewHolder.headerImage.setTag(cursor.getString(mCoverImageListIndex));
		// The context passed to the constructor must be an Activity, or this cast throws
		// ClassCastException.
		imageFetcher.DisplayImage(cursor.getString(mCoverImageListIndex),
				(Activity) mContext, viewHolder.headerImage,
				viewHolder.progressBar, mFlinging);

	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {

		final View view = mInflater.inflate(R.layout.buildings_list_item,
				parent, false);

		final BuildingsViewHolder viewHolder = new BuildingsViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.buildingTitle);
		viewHolder.architect = (TextView) view
				.findViewById(R.id.buildingArchitect);
		viewHolder.is_favourite = (CheckBox) view
				.findViewById(R.id.buildingCollections);
		viewHolder.distance = (TextView) view
				.findViewById(R.id.buildingDistance);
		viewHolder.address = (TextView) view.findViewById(R.id.buildingAddress);
		viewHolder.headerImage = (ImageView) view
				.findViewById(R.id.buildingHeaderImage);
		viewHolder.progressBar = (ProgressBar) view
				.findViewById(R.id.buildings_list_progressbar);
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void scrollIdle(AbsListView view) {
		// Rebinds all visible rows once scrolling stops, so each image request is repeated with
		// mFlinging at its latest value.
		this.notifyDataSetChanged();
	}

	@Override
	public void setScrollStatus(boolean flinging) {
		// The flag is only stored here; it takes effect on the next bindView through DisplayImage.
		mFlinging = flinging;
	}

	/**
	 * One instance per inflated row, so bindView avoids repeated findViewById calls.
	 */
	private final class BuildingsViewHolder {

		public TextView title;
		public TextView architect;
		public CheckBox is_favourite;
		public TextView distance;
		public TextView address;
		public ImageView headerImage;
		public ProgressBar progressBar;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * @param location
	 *            location to set
	 */
	public void setCoordinates(Location location) {
		// The location is stored as is, and bindView copies it to build each row's location.
		this.location = location;
	}
}
