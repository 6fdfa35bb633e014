package com.torbebex.buildings.activity.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.ui.zoom.ImageZoomView;
import com.torbebex.buildings.ui.zoom.MediaList;
import com.torbebex.buildings.ui.zoom.MyPhotoGallery;
import com.torbebex.buildings.ui.zoom.ZoomImageAdapter;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.PhotoItem;

import java.util.ArrayList;
import java.util.Timer;

public class PhotoGalleryActivity extends Activity implements ErrorHandlingInterface,
    AdapterView.OnItemSelectedListener {

  private static final String TAG = PhotoGalleryActivity.class.getSimpleName();
  /**
   * Key used both as an intent extra and as a saved-state key for the index the gallery opens on.
   */
  public final static String STATE_START_PHOTO_ID = "com.developica.state_start_photo_id";
  /**
   * Key for the parcelable MediaList, read from the intent on first start and from saved state on
   * restore.
   */
  public static final String PARAM_MEDIA_LIST = "com.developica.media_list";
  private static final String STATE_SELECTED_PHOTO_ID = "com.torbebex.buildings.state_selected_photo_id";
  private static final String STATE_BUILDING_ID = "com.torbebex.buildings.state_building_id";
  private static final int DIALOG_LOADING_ID = 0;
  private MyPhotoGallery galleryView;
  private Handler handler;
  private int idxStartFrom;
  /**
   * Index of the photo currently shown. onItemSelected updates it, and it is written to saved
   * state so it survives recreation.
   */
  public int idxSelectedPhoto;
  private TextView topImageCount;
  private TextView topImageTitle;
  private TextView bottomCopyrigth;
  private LinearLayout bottomBar;
  private Timer timer;
  private int building_id;
  private Cursor imagesCursor;
  private ArrayList<PhotoItem> data;
  private LinearLayout topBar;
  private ProgressDialog dialog;
  private ZoomImageAdapter mAdapter = null;
  private MediaList imgList;
  private ContentObserver observer;

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.gallery);
    setupView(savedInstanceState);
    // The bars are only looked up if still null, so a reference assigned earlier is kept.
    if (bottomBar == null) bottomBar = (LinearLayout) findViewById(R.id.bottom_gallery_bar);
    if (topBar == null) topBar = (LinearLayout) findViewById(R.id.top_gallery_bar);
    handler = new Handler();
  }

  private void setupView(Bundle savedInstanceState) {
    RestfulServiceHelper.getInstance().getListener().attach(this);
    RestfulServiceHelper.getInstance().bindToService(this);
    galleryView = (MyPhotoGallery) findViewById(R.id.phtogallery);
    galleryView.setSpacing(5);
    galleryView.setOnItemSelectedListener(this);
    // Saved state takes precedence over the intent. After a restore, the gallery is repositioned
    // from idxStartFrom, not from idxSelectedPhoto.
    if (savedInstanceState != null) {
      idxStartFrom = savedInstanceState.getInt(STATE_START_PHOTO_ID);
      idxSelectedPhoto = savedInstanceState.getInt(STATE_SELECTED_PHOTO_ID);
      imgList = savedInstanceState.getParcelable(PARAM_MEDIA_LIST);
    } else {
      // The launching intent must carry extras with PARAM_MEDIA_LIST, since getExtras() is
      // dereferenced directly.
      imgList = getIntent().getExtras().getParcelable(PARAM_MEDIA_LIST);
      // With no start index supplied, the gallery opens on the first photo (0), and the selection
      // starts there too.
      idxStartFrom = getIntent().getIntExtra(STATE_START_PHOTO_ID, 0);
      idxSelectedPhoto = idxStartFrom;
    }
    populateWithData(imgList);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.e(TAG, "onSaveInstanceState(Bundle outState)");
    outState.putInt(STATE_BUILDING_ID, building_id);
    outState.putInt(STATE_START_PHOTO_ID, idxStartFrom);
    outState.putInt(STATE_SELECTED_PHOTO_ID, idxSelectedPhoto);
    outState.putParcelable(PARAM_MEDIA_LIST, imgList);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    Log.e(TAG, "onRetainNonConfigurationInstance()");
    return mAdapter;
  }

  /**
   * Rebuilds data as one PhotoItem per cursor row after requerying the cursor. For example, a
   * cursor with 3 rows yields 3 items in cursor order, each holding the media id, the Android
   * featured file as thumbnail and the featured file as link. Any loading dialog is removed first.
   */
  private void onDataChanged() {
    Log.e(TAG, "************** onDataChanged():" + imagesCursor.getCount());
    removeDialog(DIALOG_LOADING_ID);
    imagesCursor.requery();
    // Move to the first row before reading, because requery leaves the position before the first
    // row.
    imagesCursor.moveToFirst();
    data = new ArrayList<PhotoItem>();
    int max = imagesCursor.getCount();
    for (int i = 0; i < max; i++) {
      PhotoItem pi = new PhotoItem();
      pi.setMediaID(imagesCursor.getInt(imagesCursor
          .getColumnIndex(Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName())));
      pi.setThumbLink(imagesCursor
          .getString(imagesCursor
              .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_ANDROID_FEATURED.getName())));
      pi.setLink(imagesCursor.getString(imagesCursor
          .getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_FEATURED.getName())));
      data.add(pi);
      imagesCursor.moveToNext();
    }
  }

  private void populateWithData(MediaList imgList) {
    Log.d(TAG, "populateWithData");
    // Returns the object handed back by onRetainNonConfigurationInstance of the previous instance.
    // The instanceof test also rejects null, so a fresh adapter is built on first start.
    final Object retained = getLastNonConfigurationInstance();
    if ((retained != null) && (retained instanceof ZoomImageAdapter)) {
      this.mAdapter = (ZoomImageAdapter) retained;
    } else {
      this.mAdapter = new ZoomImageAdapter(this, imgList);
    }
    galleryView.setAdapter(this.mAdapter);
    // Passing true animates the move to the start photo.
    galleryView.setSelection(idxStartFrom, true);

  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, ".onDestroy");
    // Each cached view keeps its ImageZoomView as child 1, the same layout onItemSelected relies
    // on. Null entries and missing children are skipped.
    for (int i = 0; i < mAdapter.getCacheViews().size(); i++) {
      if ((mAdapter.getCacheViews().get(i) != null) && (mAdapter.getCacheViews().get(i).getChildAt(1) != null)) {
         mAdapter.clearView((ImageZoomView) mAdapter.getCacheViews().get(i).getChildAt(1));
      }
    }
    Log.e("ZoomImageAdapter", "PhotoGallery: onDestroy - before Clean up"); 
    ZoomImageAdapter.logHeap(this.getClass());
    // The fetcher is cleaned only after every zoom view has been cleared, with heap usage logged
    // before and after for comparison.
    this.mAdapter.getImageFetcher().cleanUp();

    Log.e("ZoomImageAdapter", "PhotoGallery: onDestroy - after clean up"); 
    ZoomImageAdapter.logHeap(this.getClass());

    // Pairs with bindToService in setupView.
    RestfulServiceHelper.getInstance().unbindService(this);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    super.onDestroy();
  }

  @Override
  public void handleError(Throwable throwable) {
    Log.d(TAG, "this is in the PhotoGalleryActivity");
    // Any progress dialog is dismissed so the error alert is not hidden behind it.
    if ((dialog != null) && (dialog.isShowing())) dialog.dismiss();
    throwable.printStackTrace();
    createAlertDialog(throwable.getLocalizedMessage());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog);
    // Keeps the prepared dialog so handleError can dismiss it. The cast holds because
    // DIALOG_LOADING_ID is the only id that onCreateDialog builds.
    this.dialog = (ProgressDialog) dialog;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Unknown ids return null.
    switch (id) {
      case DIALOG_LOADING_ID:
        ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setMessage("Loading images");
        pdialog.setIndeterminate(true);
        pdialog.setCancelable(true);
        pdialog.show();
        dialog = pdialog;
      default:
        break;
    }
    return dialog;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The selected view is a ViewSwitcher whose second child is the zoom view. Storing it on the
    // gallery points zoom handling at the visible photo.
    galleryView.selectedImageZoomView = (ImageZoomView) ((ViewSwitcher) (view)).getChildAt(1);
    idxSelectedPhoto = position;
    if (bottomBar == null) {
      bottomBar = (LinearLayout) findViewById(R.id.bottom_gallery_bar);
    }
    if (topBar == null) {
      topBar = (LinearLayout) findViewById(R.id.top_gallery_bar);
    }
    if (topImageCount == null) {
      topImageCount = (TextView) findViewById(R.id.top_image_pos);
    }
    if (topImageTitle == null) {
      topImageTitle = (TextView) findViewById(R.id.top_image_title);
    }
    if (bottomCopyrigth == null) {
      bottomCopyrigth = (TextView) findViewById(R.id.bottom_image_copyright);
    }

    // Shown 1-based, for example position 0 of 12 photos gives "1/12".
    topImageCount.setText(String.valueOf(position + 1) + "/" + imgList.size());
    if (imgList.get(position).getCopyright() != null && imgList.get(position).getCopyright().length() > 0) {
      bottomCopyrigth.setText("Copyright: " + imgList.get(position).getCopyright());
      bottomBar.setVisibility(LinearLayout.VISIBLE);
    }
    else
      bottomBar.setVisibility(LinearLayout.GONE);
    
    topImageTitle.setText(imgList.get(position).getTitle());
    if (handler == null) {
      handler = new Handler();
    }
    topBar.setVisibility(LinearLayout.VISIBLE);

  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
  private void createAlertDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setCancelable(false)
        .setTitle(R.string.exc_error)
        .setMessage(message)
        .setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Closing the alert also closes the gallery, so the user never stays on a screen whose
            // load failed.
            PhotoGalleryActivity.this.finish();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void onResume(){
    super.onResume();
    // The page path embeds building_id, for example 42 gives "/Profile/42/Gallery".
    AnalyticsTrackerManager.getInstance()
    .trackPageView(
        "/Profile/" + building_id + "/Gallery");
    Log.e("ZoomImageAdapter", "PhotoGallery: onResume");
    ZoomImageAdapter.logHeap(this.getClass());
    // Re-attaches on every resume, in addition to the attach in setupView, so errors reach this
    // activity again when it returns to the foreground.
    RestfulServiceHelper.getInstance().getListener().attach(this);
  }
}
