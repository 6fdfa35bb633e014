/*
 * Turns a single-row building cursor into a fixed sequence of profile rows for a list: header,
 * media strip, description, latest comment, information, address, build status, programme tags and
 * grouped details. getItemViewType maps each position to a section, and getView shifts that
 * section past the description and programme rows when the flags set through setHasDescription and
 * setHasProgramme say they are absent. getViewTypeCount and getCount read the same flags to decide
 * how many rows exist. Media, comments, programme and details come from manager singletons queried
 * by buildingID on every bind. The scroll callbacks toggle mFlinging, which holds back arrow
 * updates and is passed to the image loader, and an idle scroll rebinds everything.
 */
package com.torbebex.buildings.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.ArrowView;
import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.CommentManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.utils.AbstractListAdapter;
import com.torbebex.buildings.utils.Distance;
import com.torbebex.buildings.utils.FlowLayout;
import com.torbebex.buildings.utils.ImageFetcher;

public class BuildingProfileAdapter extends AbstractListAdapter {

    private static final String TAG = BuildingProfileAdapter.class.getSimpleName();
    private final LayoutInflater mInflater;
    /**
     * Column positions in the building cursor, resolved once in the constructor; every later bind
     * reads them against getCursor(), so that cursor must keep the same column set. A column that
     * is not present gives -1.
     */
    private final int mTitleIndex;
    private final int mArchitectIndex;
    private final int mCountryIndex;
    private final int mAddressIndex;
    private final int mCoverImageIdIndex;
    private final int mCoverImageIndex;
    private final int mDescriptionIndex;
    private final int mStatusBuildDateIndex;
    private final int mIsFavouriteIndex;
    private final int mCommentCountIndex;
    /**
     * Device position set through setCoordinates; the header copies it to build the building's
     * location, so it has to be set before the header row is bound.
     */
    private Location location;
    /**
     * Loads remote images into an ImageView while showing and hiding the paired ProgressBar;
     * shared by the header, media and comment rows.
     */
    private ImageFetcher imageFetcher;
    private Context mContext = null;
    /**
     * Fixed at construction; decides whether the header's check-in button is shown when the header
     * view is inflated.
     */
    private boolean isNearby;
    private boolean hasDescription;// Check before description binding.
    private boolean hasProgramme;// Check before Programme binding.
    private boolean hasDetails = true;// The details row is shown unless a caller clears it.
    /**
     * Key for every manager query in getView and the value getItemId returns for every row.
     */
    private int buildingID = 0;
    private LoginInterface loginInterface = null;// reference of login interface to perform login actions.
    private BuildingProfileActivity profileActivity = null;// reference of profile activity.
    /**
     * When notified of a change, closes the favourite progress dialog if it is showing. Its
     * Handler is created on the constructing thread, so onChange runs on that thread.
     */
    private ContentObserver favouritesObserver;
    private ProgressDialog favouriteDialog;// Dialog to show progress for Favourite marking.
    public boolean mFlinging = false;// If scrolling fling is currently active.
    /**
     * Default shared preferences, read again on each header bind so a unit change shows without
     * rebuilding the adapter.
     */
    private SharedPreferences settings;
    private String distanceUnit;// Distance units set on preferences.
    /**
     * Device heading, combined with both locations by Distance.getArrowAngle to turn the header
     * arrow.
     */
    private float azimuth;
    // Types of views
    public static final int TYPE_HEADER = 0;
    /**
     * Type values equal row positions only when description, programme and details rows are all
     * present; getView shifts positions onto these values when rows are missing.
     */
    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_DESCRIPTION = 2;
    public static final int TYPE_COMMENTS = 3;
    public static final int TYPE_INFORMATION = 4;
    public static final int TYPE_ADDRESS = 5;
    public static final int TYPE_STATUS = 6;
    public static final int TYPE_PROGRAMME = 7;
    public static final int TYPE_DETAILS = 8;

    /**
     * Caches the child views of one inflated row so a recycled view can be rebound without
     * findViewById. Each row type fills only its own fields; the rest stay null.
     */
    private final class ViewHolder {
        public TextView title;
        public TextView architect;
        public TextView distance;
        public TextView address;
        public ImageView headerImage;
        public ProgressBar progressBar;
        public CheckBox isFavourite;
        public ImageView mediaImage1;
        public ProgressBar mediaProgressBar1;
        public ImageView mediaImage2;
        public ProgressBar mediaProgressBar2;
        public ImageView mediaImage3;
        public ProgressBar mediaProgressBar3;
        public ImageView mediaImage4;
        public ProgressBar mediaProgressBar4;
        public ImageView mediaImage5;
        public ProgressBar mediaProgressBar5;
        public TextView description;
        public TextView comment;
        public TextView commentCount;
        public ImageView commentAvatar;
        public ProgressBar commentProgressBar;
        public Button commentFirstComment;
        public LinearLayout commentSection;
        public TextView addressDetail;
        public Button checkIn;
        public TextView status;
        public TextView year;
        public ArrowView arrow;
    }

    /**
     * The context is cast to Activity when images are loaded and is used to build dialogs, so it
     * must be an Activity. The cursor is only used here to resolve column positions; the
     * optional-row flags start false for description and programme and true for details.
     */
    public BuildingProfileAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int buildingId,
            boolean isNearby, LoginInterface loginInterface, BuildingProfileActivity profileActivity) {
        super(context, layout, c, from, to);
        Log.d(TAG, ".BuildingProfileAdapter");

        mInflater = LayoutInflater.from(context);
        imageFetcher = new ImageFetcher(context);
        mContext = context;
        this.isNearby = isNearby;
        this.loginInterface = loginInterface;
        this.profileActivity = profileActivity;
        imageFetcher = new ImageFetcher(context);
        // Column names come from the building cursor's column enum; LAT and LON are looked up
        // later in the header bind instead of being cached here.
        mTitleIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName());
        mArchitectIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.ARCHITECT.getName());
        mCountryIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.COUNTRY_VAL.getName());
        mAddressIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.LOCATION.getName());
        mCoverImageIdIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName());
        mCoverImageIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName());
        mDescriptionIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.DESCRIPTION.getName());
        mStatusBuildDateIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.BUILT_YEAR.getName());
        mIsFavouriteIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.IS_FAVOURITE.getName());
        mCommentCountIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.COMMENTS_COUNT.getName());
        buildingID = buildingId;
        favouritesObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                if (favouriteDialog != null && favouriteDialog.isShowing()) {
                    favouriteDialog.dismiss();
                }
            }
        };
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Any stored value other than "kilometers" is treated as miles when the header is bound.
        distanceUnit = settings.getString("pref_key_units", "mi");
    }

    /**
     * Positions 0 to 7 map one to one onto the type constants and every later position maps to the
     * details type. This mapping assumes every optional row is present; getView corrects it.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (position == 0) {
            type = TYPE_HEADER;
        } else if (position == 1) {
            type = TYPE_MEDIA;
        } else if (position == 2) {
            type = TYPE_DESCRIPTION;
        } else if (position == 3) {
            type = TYPE_COMMENTS;
        } else if (position == 4) {
            type = TYPE_INFORMATION;
        } else if (position == 5) {
            type = TYPE_ADDRESS;
        } else if (position == 6) {
            type = TYPE_STATUS;
        } else if (position == 7) {
            type = TYPE_PROGRAMME;
        } else {
            type = TYPE_DETAILS;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // The result is 6 + hasDetails + hasDescription + hasProgramme. With details, both true
        // gives 9. Description only or programme only gives 8. Neither gives 7. getCount returns
        // this value, so it is also the number of rows.
        if (hasDetails && hasProgramme && hasDescription) {
            return 9;
        } else if ((hasDetails && hasProgramme && !hasDescription)
                || (hasDetails && !hasProgramme && hasDescription)
                || (!hasDetails && hasProgramme && hasDescription)) {
            return 8;
        } else if ((hasDetails && !hasProgramme && !hasDescription)
                || (!hasDetails && !hasProgramme && hasDescription)
                || (!hasDetails && hasProgramme && !hasDescription)) {
            return 7;
        } else {
            return 6;
        }
    }

    /**
     * Builds or reuses the row view, then binds it from the first row of the building cursor. The
     * type is first corrected for absent rows, inflation is keyed on that corrected type, and
     * binding runs only while the building cursor is open and has at least one row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e(TAG, "/////////////////////////////////////////////////////////////// .getView");
        // Replaced below either by a fresh holder for a new view or by the holder stored in the
        // recycled view's tag.
        ViewHolder holder = new ViewHolder();
        // Worked mapping. With a programme but no description, positions 0..7 become types
        // 0,1,3,4,5,6,7,8. With a description but no programme, positions 0..7 become 0..6 and 8.
        // With neither, positions 0..6 become 0,1,3,4,5,6,8. With both, types equal positions.
        int type = getItemViewType(position);
        // If description is not present, every type from position 2 on is shifted by one
        if (!isDescriptionPresent()) {
            if (type >= 2) {
                type++;
            }
        }
        // If programme is not present, the programme type is skipped
        if (!hasProgramme) {
            if (type >= 7) {
                type++;
            }
        }
        // A fresh view is inflated for the corrected type and its children are cached in the
        // holder, which is stored as the view's tag at the end of this method.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
            case TYPE_HEADER:
                convertView = mInflater.inflate(R.layout.building_profile_header, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.building_profile_title);
                holder.architect = (TextView) convertView.findViewById(R.id.building_profile_Architect);
                holder.distance = (TextView) convertView.findViewById(R.id.building_profile_Distance);
                holder.address = (TextView) convertView.findViewById(R.id.building_profile_address);
                holder.headerImage = (ImageView) convertView.findViewById(R.id.building_profile_HeaderImage);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.building_profile_progressbar);
                holder.isFavourite = (CheckBox) convertView.findViewById(R.id.building_profile_Collections);
                // The arrow is created in code rather than in the layout, so it is added here as a
                // 24 by 24 child of the distance layout.
                LinearLayout arrowLayout = (LinearLayout) convertView.findViewById(R.id.buildingProfileDistanceLayout);
                holder.arrow = new ArrowView(mContext);
                arrowLayout.addView(holder.arrow, 24, 24);
                holder.checkIn = (Button) convertView.findViewById(R.id.building_profile_checkin);
                // Set only on inflation; a recycled header keeps the visibility it was given when
                // it was first created.
                if (isNearby) {
                    holder.checkIn.setVisibility(View.VISIBLE);
                } else {
                    holder.checkIn.setVisibility(View.GONE);
                }
                break;
            case TYPE_MEDIA:
                convertView = mInflater.inflate(R.layout.building_profile_media, parent, false);
                holder.mediaImage1 = (ImageView) convertView.findViewById(R.id.building_profile_mediaImage1);
                holder.mediaProgressBar1 = (ProgressBar) convertView
                        .findViewById(R.id.building_profile_mediaProgressbar1);
                holder.mediaImage2 = (ImageView) convertView.findViewById(R.id.building_profile_mediaImage2);
                holder.mediaProgressBar2 = (ProgressBar) convertView
                        .findViewById(R.id.building_profile_mediaProgressbar2);
                holder.mediaImage3 = (ImageView) convertView.findViewById(R.id.building_profile_mediaImage3);
                holder.mediaProgressBar3 = (ProgressBar) convertView
                        .findViewById(R.id.building_profile_mediaProgressbar3);
                holder.mediaImage4 = (ImageView) convertView.findViewById(R.id.building_profile_mediaImage4);
                holder.mediaProgressBar4 = (ProgressBar) convertView
                        .findViewById(R.id.building_profile_mediaProgressbar4);
                holder.mediaImage5 = (ImageView) convertView.findViewById(R.id.building_profile_mediaImage5);
                holder.mediaProgressBar5 = (ProgressBar) convertView
                        .findViewById(R.id.building_profile_mediaProgressbar5);
                break;
            case TYPE_DESCRIPTION:
                convertView = mInflater.inflate(R.layout.building_profile_description, parent, false);
                holder.description = (TextView) convertView.findViewById(R.id.building_profile_description);
                break;
            case TYPE_COMMENTS:
                convertView = mInflater.inflate(R.layout.building_profile_comments, parent, false);
                holder.comment = (TextView) convertView.findViewById(R.id.building_profile_comment);
                holder.commentCount = (TextView) convertView.findViewById(R.id.building_profile_comments_count);
                holder.commentAvatar = (ImageView) convertView.findViewById(R.id.building_profile_comment_picture);
                holder.commentProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.building_profile_comment_progress);
                holder.commentFirstComment = (Button) convertView.findViewById(R.id.building_profile_comments_first);
                holder.commentSection = (LinearLayout) convertView.findViewById(R.id.building_profile_comment_section);
                break;
            case TYPE_INFORMATION:
                convertView = mInflater.inflate(R.layout.building_profile_information, parent, false);
                break;
            case TYPE_ADDRESS:
                convertView = mInflater.inflate(R.layout.building_profile_address, parent, false);
                holder.addressDetail = (TextView) convertView.findViewById(R.id.building_profile_address_detail);
                break;
            case TYPE_STATUS:
                convertView = mInflater.inflate(R.layout.building_profile_status, parent, false);
                holder.status = (TextView) convertView.findViewById(R.id.building_profile_status);
                holder.year = (TextView) convertView.findViewById(R.id.building_profile_year);
                break;
            case TYPE_PROGRAMME:
                convertView = mInflater.inflate(R.layout.building_profile_programme, parent, false);
                break;
            case TYPE_DETAILS:
                convertView = mInflater.inflate(R.layout.building_profile_details, parent, false);
                break;
            }
        } else {
            // A recycled view carries the holder stored when it was first built; binding below
            // then reuses its cached children.
            holder = (ViewHolder) convertView.getTag();
        }

        // Every row reads the same record, so the cursor is moved back to its first row before
        // each bind.
        Cursor cursor = getCursor();
        cursor.moveToFirst();
        Cursor lCursor = null;
        Cursor c = null;
        // With an empty or closed cursor nothing is bound and the view is returned as inflated or
        // recycled.
        if (cursor.getCount() > 0 && !cursor.isClosed()) {
            switch (type) {
            case TYPE_HEADER:
                holder.title.setText(cursor.getString(mTitleIndex));
                holder.architect.setText(cursor.getString(mArchitectIndex));

                // Copying the device location keeps its provider and other fields, and only the
                // coordinates are replaced with the building's latitude and longitude.
                Location buildingLocation = new Location(location);
                buildingLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex(Building.BUILDING_CUR_COL.LAT.getName())));
                buildingLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex(Building.BUILDING_CUR_COL.LON.getName())));
                // Re-read on each bind so a unit changed in settings takes effect the next time
                // the header is bound.
                distanceUnit = settings.getString("pref_key_units", "mi");
                // "kilometers" selects mode 0 with a km suffix; any other value selects mode 1
                // with mi. A result of 1.2345 is shown as "1.23km", two decimals from the
                // default-locale format.
                if (distanceUnit.equals("kilometers"))
                    holder.distance.setText(String.format("%.2f", Distance.calculateDistance(location, buildingLocation,
                            0)) + "km");
                else
                    holder.distance.setText(String.format("%.2f", Distance.calculateDistance(location, buildingLocation,
                            1)) + "mi");
                holder.address.setText(cursor.getString(mAddressIndex));
                // The arrow angle is left unchanged while a fling is active; scrollIdle rebinds
                // the list afterwards, which updates it.
                if (holder.arrow != null && !mFlinging) {
                    holder.arrow.setAngle(Distance.getArrowAngle(azimuth, location, buildingLocation));
                }
                holder.progressBar.setVisibility(View.GONE);
                holder.headerImage.setVisibility(View.VISIBLE);
                // The view's tag holds the same URL that is handed to DisplayImage, the cover
                // image column value.
                holder.headerImage.setTag(cursor.getString(mCoverImageIndex));
                imageFetcher.DisplayImage(cursor.getString(mCoverImageIndex), (Activity) mContext, holder.headerImage,
                        holder.progressBar, mFlinging);

                // The listener is removed before setChecked so that setting the state from the
                // cursor does not fire onLoginRequired; it is attached again below.
                holder.isFavourite.setOnCheckedChangeListener(null);
                if (AuthenticationManager.getInstance().isLoggedIn()) {
                    // Only a stored value of 1 marks the building as a favourite, and a logged-out
                    // user always sees the box unchecked.
                    holder.isFavourite.setChecked(cursor.getInt(mIsFavouriteIndex) == 1);
                } else {
                    holder.isFavourite.setChecked(false);
                }
                // Every user toggle goes to the login interface with the building id and the new
                // state, which handles the login requirement and the favourite change.
                holder.isFavourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        loginInterface.onLoginRequired(buildingID, isChecked);
                    }
                });

                break;
            case TYPE_MEDIA:
                try {
                    // Fetches at most five media rows for the building, one per image slot in the
                    // media layout.
                    c = MediaManager.getInstance().getFirstNMediasForBuilding(buildingID, 5);
                    if (c != null && c.getCount() >= 1) {
                        c.moveToFirst();
                        Log.e(TAG,
                                "Image path = "
                                        + c.getString(c
                                                .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                                        .getName())));
                        // For each available media row the slot's progress bar is hidden, the
                        // image shown, its tag set to the FILE_IPHONE path and the image loaded
                        // from that path.
                        holder.mediaProgressBar1.setVisibility(View.GONE);
                        holder.mediaImage1.setVisibility(View.VISIBLE);
                        Log.e(TAG,
                                "About to download1:"
                                        + c.getString(c
                                                .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                                        .getName())));
                        holder.mediaImage1.setTag(c.getString(c
                                .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())));
                        imageFetcher.DisplayImage(
                                c.getString(c.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())),
                                (Activity) mContext, holder.mediaImage1, holder.mediaProgressBar1, mFlinging);
                        // Each later slot is filled only if the cursor has that many rows and
                        // advances one row; with three rows, slots one to three are filled and
                        // four and five are left as they were.
                        if (c.getCount() >= 2) {
                            c.moveToNext();
                            holder.mediaProgressBar2.setVisibility(View.GONE);
                            holder.mediaImage2.setVisibility(View.VISIBLE);
                            Log.e(TAG,
                                    "About to download2:"
                                            + c.getString(c
                                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                                            .getName())));
                            holder.mediaImage2.setTag(c.getString(c
                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())));
                            imageFetcher.DisplayImage(
                                    c.getString(c.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                            .getName())), (Activity) mContext, holder.mediaImage2,
                                    holder.mediaProgressBar2, mFlinging);
                        }

                        if (c.getCount() >= 3) {
                            c.moveToNext();
                            holder.mediaProgressBar3.setVisibility(View.GONE);
                            holder.mediaImage3.setVisibility(View.VISIBLE);
                            Log.e(TAG,
                                    "About to download3:"
                                            + c.getString(c
                                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                                            .getName())));
                            holder.mediaImage3.setTag(c.getString(c
                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())));
                            imageFetcher.DisplayImage(
                                    c.getString(c.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                            .getName())), (Activity) mContext, holder.mediaImage3,
                                    holder.mediaProgressBar3, mFlinging);
                        }

                        if (c.getCount() >= 4) {
                            c.moveToNext();
                            holder.mediaProgressBar4.setVisibility(View.GONE);
                            holder.mediaImage4.setVisibility(View.VISIBLE);
                            Log.e(TAG,
                                    "About to download4:"
                                            + c.getString(c
                                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                                            .getName())));
                            holder.mediaImage4.setTag(c.getString(c
                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())));
                            imageFetcher.DisplayImage(
                                    c.getString(c.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                            .getName())), (Activity) mContext, holder.mediaImage4,
                                    holder.mediaProgressBar4, mFlinging);
                        }

                        if (c.getCount() >= 5) {
                            c.moveToNext();
                            holder.mediaProgressBar5.setVisibility(View.GONE);
                            holder.mediaImage5.setVisibility(View.VISIBLE);
                            Log.e(TAG,
                                    "About to download5:"
                                            + c.getString(c
                                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                                            .getName())));
                            holder.mediaImage5.setTag(c.getString(c
                                    .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())));
                            imageFetcher.DisplayImage(
                                    c.getString(c.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE
                                            .getName())), (Activity) mContext, holder.mediaImage5,
                                    holder.mediaProgressBar5, mFlinging);
                        }

                    }
                    // Closes the media cursor once all slots are bound.
                    c.close();
                } catch (DBException e) {
                    e.printStackTrace();
                    createAlertDialog(e.getLocalizedMessage());
                }
                break;
            case TYPE_DESCRIPTION:
                // A stored literal "null" is shown as empty text; other values are rendered as
                // HTML, so markup in the description becomes formatting.
                String description = cursor.getString(mDescriptionIndex);
                holder.description.setText(Html.fromHtml(description.equals("null") ? "" : description));
                break;
            case TYPE_COMMENTS:
                Cursor cComments = null;
                try {
                    // Only the first comment returned is shown; the full count comes from the
                    // building cursor below.
                    cComments = CommentManager.getInstance().getAllCommentsForBuilding(buildingID);
                    if (cComments.getCount() > 0) {
                        cComments.moveToFirst();
                        holder.comment.setText(cComments.getString(cComments
                                .getColumnIndex(Comment.GET_RESPONSE_COLUMNS.TEXT.getName())));
                        holder.commentSection.setVisibility(View.VISIBLE);
                        holder.commentFirstComment.setVisibility(View.GONE);
                        convertView.findViewById(R.id.comment_arrow).setVisibility(View.VISIBLE);
                        // A non-empty avatar URL is loaded with fling handling off, so it loads
                        // even during a fling; a null or empty URL shows the bundled placeholder
                        // and hides the progress bar.
                        String imageForURL = cComments.getString(cComments
                                .getColumnIndex(Comment.GET_RESPONSE_COLUMNS.USER_IMAGE.getName()));
                        if (imageForURL != null && imageForURL.length() > 0) {
                            Log.d(TAG, ".bindView():ImageForURL:" + imageForURL);
                            holder.commentAvatar.setTag(imageForURL);
                            imageFetcher.DisplayImage(imageForURL, (Activity) mContext, holder.commentAvatar,
                                    holder.commentProgressBar, false);
                        } else {
                            holder.commentProgressBar.setVisibility(View.GONE);
                            holder.commentAvatar.setVisibility(View.VISIBLE);
                            holder.commentAvatar.setImageDrawable(mContext.getResources().getDrawable(
                                    R.drawable.user_placeholder));
                        }
                    } else {
                        // With no comments the section and arrow are hidden and the first-comment
                        // button shown; both branches set all three so a recycled view does not
                        // keep the other state.
                        holder.commentSection.setVisibility(View.GONE);
                        holder.commentFirstComment.setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.comment_arrow).setVisibility(View.GONE);
                    }
                    // The count is taken from the building record, not from the number of comment
                    // rows just read.
                    holder.commentCount.setText(cursor.getString(mCommentCountIndex));
                } catch (DBException e) {
                    e.printStackTrace();
                    createAlertDialog(e.getLocalizedMessage());
                } finally {
                    if (cComments != null) {
                        cComments.close();
                    }
                }

                break;
            case TYPE_ADDRESS:
                holder.addressDetail.setText(cursor.getString(mAddressIndex));
                break;
            case TYPE_STATUS:
                // A year is shown only when the value is non-empty and is neither "0" nor the
                // literal "null"; otherwise the status and year views keep their inflated or
                // previously bound text.
                String builtYear = cursor.getString(mStatusBuildDateIndex);
                if (builtYear.length() > 0 && !builtYear.equals("0") && !builtYear.equals("null")) {
                    holder.status.setText("Built");
                    holder.year.setText(builtYear);
                }
                break;
            case TYPE_PROGRAMME:
                try {
                    // Reads the building's matrix values of type "programme"; each row becomes one
                    // tappable tag.
                    lCursor = BuildingsManager.getInstance().getMatrixValuesForType("programme", buildingID);
                    FlowLayout layout = (FlowLayout) convertView.findViewById(R.id.building_profile_programmes);
                    Button tagButton = null;
                    if (lCursor != null && lCursor.getCount() > 0) {
                        FlowLayout programmesLayout = (FlowLayout) convertView.findViewById(R.id.building_profile_programmes);
                        // Clearing first stops a recycled programme row from collecting duplicate
                        // tags on each rebind.
                        programmesLayout.removeAllViews();
                        lCursor.moveToFirst();
                        do {
                            tagButton = new Button(mContext);
                            tagButton.setBackgroundResource(R.drawable.tag_bg);
                            tagButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            tagButton.setText(lCursor.getString(lCursor.getColumnIndex(Building.BUILDING_MATRIX_CUR_COL.MATRIX_VALUE
                                    .getName())));
                            tagButton.setTextColor(mContext.getResources().getColor(R.color.orange_text));
                            // All tags share programmeListener, which reads the button text and
                            // the tag set on the next line.
                            tagButton.setOnClickListener(programmeListener);
                            // The MATRIX_ID is stored as a Long tag; programmeListener parses it
                            // back from its string form.
                            tagButton.setTag(lCursor.getLong(lCursor.getColumnIndex(Building.BUILDING_MATRIX_CUR_COL.MATRIX_ID
                                    .getName())));
                            tagButton.setTextSize(12);
                            programmesLayout.addView(tagButton);
                        } while (lCursor.moveToNext());
                        lCursor.close();
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                    createAlertDialog(e.getLocalizedMessage());
                }
                break;
            case TYPE_DETAILS:
                try {
                    // Rows are grouped by MATRIX_TYPE in cursor order, one FlowLayout line per
                    // group. Rows (style, Modern), (style, Brutalist), (material, Concrete)
                    // produce "Style: Modern, Brutalist" and "Material: Concrete"; a type that
                    // appears again after another type starts a new line.
                    lCursor = BuildingsManager.getInstance().getMatrixValues(buildingID);
                    LinearLayout detailsLayout = (LinearLayout) convertView.findViewById(R.id.building_details_layout);
                    // Removed first so a recycled details row does not keep the lines from its
                    // previous bind.
                    detailsLayout.removeAllViews();
                    String lastType = "none";
                    FlowLayout flowDetails = null;
                    if (lCursor != null && lCursor.getCount() > 0) {
                        // Holds the title for the first row's type; lastType is still "none", so
                        // the loop's first row takes the new-type branch.
                        flowDetails = new FlowLayout(mContext, null);
                        flowDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        flowDetails.removeAllViews();
                        lCursor.moveToFirst();
                        String currentType = lCursor.getString(lCursor
                                .getColumnIndex(Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName()));
                        // Title for the first row's type
                        TextView firstTitle = new TextView(mContext);
                        firstTitle.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        firstTitle.setTextColor(Color.BLACK);
                        firstTitle.setTypeface(null, Typeface.BOLD);
                        firstTitle.setGravity(Gravity.LEFT);
                        String firstTitleText = determineDetailTitle(currentType);
                        firstTitle.setText(firstTitleText + ": ");
                        flowDetails.addView(firstTitle);
                        // lastType is set only when a title exists, so it never becomes
                        // "programme" and programme rows always fall to the new-type branch, where
                        // the null title skips them.
                        do {
                            currentType = lCursor.getString(lCursor.getColumnIndex(Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE
                                    .getName()));
                            // A row of the same type as the previous group adds its value to that
                            // group's line, prefixed by a comma.
                            if (currentType.equals(lastType)) {
                                TextView value = new TextView(mContext);
                                value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                value.setTextColor(Color.BLACK);
                                value.setGravity(Gravity.LEFT);
                                value.setText(", "
                                        + lCursor.getString(lCursor.getColumnIndex(Building.BUILDING_MATRIX_CUR_COL.MATRIX_VALUE
                                                .getName())));
                                flowDetails.addView(value);
                            } else {
                                // Only a type with a title opens a new group; rows whose title is
                                // null are skipped and leave lastType unchanged.
                                String titleForView = determineDetailTitle(currentType);
                                if (titleForView != null) {
                                    lastType = currentType;
                                    // The line being replaced is added only if it holds more than
                                    // its title, which keeps a line with no values out of the
                                    // layout, such as the first-type line built before the loop.
                                    if (flowDetails.getChildCount() > 1) {
                                        detailsLayout.addView(flowDetails);
                                    }
                                    flowDetails = new FlowLayout(mContext, null);
                                    flowDetails.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    TextView title = new TextView(mContext);
                                    title.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    title.setTextColor(Color.BLACK);
                                    title.setTypeface(null, Typeface.BOLD);
                                    title.setGravity(Gravity.LEFT);
                                    title.setText(titleForView + ": ");
                                    flowDetails.addView(title);
                                    TextView value = new TextView(mContext);
                                    value.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    value.setTextColor(Color.BLACK);
                                    value.setGravity(Gravity.LEFT);
                                    value.setText(lCursor.getString(lCursor
                                            .getColumnIndex(Building.BUILDING_MATRIX_CUR_COL.MATRIX_VALUE.getName())));
                                    flowDetails.addView(value);
                                }
                            }
                        } while (lCursor.moveToNext());
                        // The loop adds a line only when a new group starts, so the last line is
                        // added here.
                        detailsLayout.addView(flowDetails);
                        lCursor.close();
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                    createAlertDialog(e.getLocalizedMessage());
                }
                break;
            }
        }

        // Stores the holder so that a later call receiving this view as convertView can reuse its
        // cached children.
        if (convertView != null) {
            convertView.setTag(holder);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return getViewTypeCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return buildingID;
    }

    /**
     * Tapping a programme tag replaces the programme filters with it and maps its label to its
     * MATRIX_ID. It then marks the filter as coming from a profile and closes the profile screen
     * so the filtered results are shown.
     */
    public View.OnClickListener programmeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "============================ Button text = " + ((Button) v).getText().toString());
            FiltersManager.getInstance().clearFilter(FiltersManager.PROGRAMMES);
            FiltersManager.getInstance().addFilter(FiltersManager.PROGRAMMES, ((Button) v).getText().toString());
            // The tag must be the numeric id set when the programme row was bound; Long.valueOf
            // throws NumberFormatException for a tag that is not a number.
            FiltersManager.getInstance().addMapping(((Button) v).getText().toString(),
                    Long.valueOf(String.valueOf(v.getTag())));
            FiltersManager.getInstance().setProfileFilter(true);
            // Closing the profile screen relies on the screen returned to picking up the profile
            // filter flag set just before.
            profileActivity.finish();
        }
    };

    /**
     * Turns a matrix type into a title by replacing underscores with spaces and capitalising the
     * first letter, so "structural_system" becomes "Structural system". Returns null for
     * "programme", which the details row uses to skip those rows. The type must be non-empty,
     * since substring(0, 1) throws on an empty string.
     */
    private String determineDetailTitle(String type) {
        String titleForView = null;
        if (!type.equals("programme")) {
            titleForView = type.replace("_", " ");
            titleForView = titleForView.substring(0, 1).toUpperCase() + titleForView.substring(1);
        }
        return titleForView;
    }

    /**
     * Read by getView to decide whether positions from 2 on are shifted past the description row.
     */
    public boolean isDescriptionPresent() {
        return hasDescription;
    }

    /**
     * Shows a modal error dialog that only its OK button dismisses; built on mContext, so it needs
     * the Activity context passed to the constructor.
     */
    private void createAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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

    /**
     * Must be called before the header row is bound, since that bind copies this location and
     * measures distance and bearing from it.
     */
    public void setCoordinates(Location location) {
        this.location = location;
    }

    /**
     * Changes both the row count and the position-to-type shift in getView; the list reflects it
     * the next time it asks for count and views.
     */
    public void setHasDescription(boolean desc) {
        this.hasDescription = desc;
    }

    /**
     * When false, types from 7 on are shifted by one, so the programme row is skipped and the
     * details row takes its position.
     */
    public void setHasProgramme(boolean hasProgramme) {
        this.hasProgramme = hasProgramme;
    }

    /**
     * Only changes the count: clearing it removes the last row, which is the details row.
     */
    public void setHasDetails(boolean hasDetails) {
        this.hasDetails = hasDetails;
    }

    /**
     * Stored only; the header arrow uses it on its next bind.
     */
    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    /**
     * Rebinds every visible row once scrolling stops, which draws the arrow angles and images held
     * back while mFlinging was true.
     */
    @Override
    public void scrollIdle(AbsListView view) {
        notifyDataSetChanged();

    }

    @Override
    public void setScrollStatus(boolean scroll) {
        mFlinging = scroll;
    }

}
