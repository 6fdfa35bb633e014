/*
 * Shows a building's photos as a thumbnail grid, uploads a new photo taken with the camera or
 * picked from a library, and deletes a photo through a long-press menu. The initial grid comes
 * from locally cached media only. After an upload or a delete notification, the cache is cleared,
 * paging is reset through the MediaManager singleton (PAGE_COUNT, TOTAL_NUM_RECORDS, errors) and
 * pages are queried through the media content URI. The shared `observer` keeps requesting pages
 * until the total is covered, then rebuilds the grid. One-shot observers, registered before each
 * insert or delete, start this reload. The `dialog` field is shared by all of these paths.
 */
package com.torbebex.buildings.activity.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.storage.MediaURI;
import com.torbebex.buildings.ui.zoom.MediaList;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ImageAdapter;
import com.torbebex.buildings.utils.PhotoItem;
import com.torbebex.buildings.utils.UIUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;

/**
 * Activity that contains grid of the thumbs for all building gallery images.
 */
public class PhotoGridActivity extends Activity implements AdapterView.OnItemClickListener, ErrorHandlingInterface {
    /**
     * This is the saved-state key for photoTaken.
     */
    public static final String PHOTO_TAKEN = "photo_taken";

    /**
     * Tag for this class's log lines; the heap logging uses its own fixed tag instead.
     */
    private static final String TAG = PhotoGridActivity.class.getSimpleName();

    /**
     * Rebuilt by each onDataChanged; it stays null until the first successful load, which
     * onDestroy checks before cleaning up its image fetcher.
     */
    private ImageAdapter mAdapter;

    private GridView gridView;

    //Request codes
    private static final int REQUEST_PICTURE = 11;
    private static final int REQUEST_CODE_LOGIN = 50;

    // path to photo
    private String image_path;
    /**
     * Taken from the intent extra, 0 when absent; it is sent with page queries, upload values,
     * delete arguments and the analytics path.
     */
    private int building_id;
    /**
     * True from the start of onPhotoTaken until imageObserver fires; it is saved and restored with
     * the instance state.
     */
    private boolean photoTaken;

    /**
     * List order matches grid positions, so a clicked position indexes straight into it when it is
     * handed to the gallery.
     */
    private MediaList imgList;
    /**
     * Replaced by the local query in onDataChanged and by each sendRequest; each new cursor is
     * handed to startManagingCursor.
     */
    private Cursor imagesCursor;
    /**
     * Progress dialog shared by the upload observer, the delete path and the paging rebuild;
     * whichever path finishes dismisses it.
     */
    ProgressDialog dialog;

    private TextView titleBarHeader;  // title header widget in app bar

    /**
     * Paging observer, registered only after an upload succeeds or a delete is notified; it
     * unregisters itself once the pages cover the total.
     */
    private ContentObserver observer;
    /**
     * Both are null until the first upload or delete and are reassigned on each one, so onDestroy
     * null-checks them.
     */
    private ContentObserver imageObserver;
    private ContentObserver deleteObserver;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState application's most recently saved state (if any).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid);

        // Attaches this activity to the helper's listener (attached again in onResume) and binds
        // the service; onDestroy unbinds it.
        RestfulServiceHelper.getInstance().getListener().attach(this);
        RestfulServiceHelper.getInstance().bindToService(this);

        gridView = (GridView) findViewById(R.id.photo_grid);
        registerForContextMenu(gridView);

        Intent intent = getIntent();
        building_id = intent.getIntExtra(Building.BUILDING_CUR_COL.BUILDING_ID.getName(), 0);

        // Paging restarts at page 1 so a later sendRequest asks for the first page.
        MediaManager.getInstance().PAGE_COUNT = 1;

        titleBarHeader = (TextView) findViewById(R.id.actionbar_header);

        observer = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                Log.e(TAG, ".onChange");

                // Paging stops once (PAGE_COUNT - 1) pages of 15 cover the total. For example,
                // with 40 records, PAGE_COUNT 3 gives 30 < 40, so another page is requested.
                // PAGE_COUNT 4 gives 45 >= 40, so the grid is rebuilt.
                if (MediaManager.getInstance().TOTAL_NUM_RECORDS
                        <= (MediaManager.getInstance().PAGE_COUNT - 1) * MediaManager.RECORDS_PER_PAGE) {

                    // Unregistering before the rebuild stops further provider notifications from
                    // repeating the rebuild.
                    getContentResolver().unregisterContentObserver(observer);
                    onDataChanged();
                } else { // load next set of images
                    // Each page request replaces imagesCursor; managing it ties its lifetime to
                    // the activity's lifecycle.
                    imagesCursor = sendRequest();
                    startManagingCursor(imagesCursor);
                }
            }
        };

        try {
            // The first display reads only the local cache; no page request is made and the paging
            // observer is not registered here.
            imagesCursor = MediaManager.getInstance().getPictureMediasForBuilding(building_id);
            startManagingCursor(imagesCursor);

            onDataChanged();

        } catch (DBException e) {
            handleError(e);
        }
    }

    /**
     * The selection is not SQL but a comma-joined list of the building, page and per-page column
     * names, and the arguments follow in that same order. For example, building 7 on page 2 sends
     * {"7", "2", RECORDS_PER_PAGE}.
     */
    private Cursor sendRequest() {
        return getContentResolver().query(MediaURI.CONTENT_URI, null,
                new StringBuilder().append(Media.GET_REQUEST_COLUMNS.BUILDING_ID.getName()).append(",").append(Media.GET_REQUEST_COLUMNS.PAGE.getName()).append(",").append(Media.GET_REQUEST_COLUMNS.PER_PAGE.getName()).toString(),
                new String[]{String.valueOf(building_id), String.valueOf(MediaManager.getInstance().PAGE_COUNT), String.valueOf(MediaManager.RECORDS_PER_PAGE)}
                , null);
    }

    /**
     * Rebuilds the grid from a fresh local query rather than from the cursor a page request
     * returned, so it shows everything cached so far, then sets the title count and a new adapter.
     */
    private void onDataChanged() {
        try {
            imgList = new MediaList();

            // The first count logged is that of the cursor held before the requery, so
            // imagesCursor must already be non-null here.
            Log.e(TAG, "************** onDataChanged():" + imagesCursor.getCount());

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            imagesCursor = MediaManager.getInstance().getPictureMediasForBuilding(building_id);
            Log.e(TAG, "************** onDataChanged():" + imagesCursor.getCount());

            titleBarHeader.setText("Photos(" + imagesCursor.getCount() + ")");
            // With an empty cursor, moveToFirst fails and count is 0, so the loop is skipped and
            // the grid shows "Photos(0)".
            imagesCursor.moveToFirst();
            int count = imagesCursor.getCount();

            for (int i = 0; i < count; i++) {
                PhotoItem item = new PhotoItem();
                // Column indexes are looked up by name for every row; the row's "_id" becomes the
                // media ID.
                item.setMediaID(imagesCursor.getInt(imagesCursor.getColumnIndex("_id")));
                item.setThumbLink(imagesCursor.getString(imagesCursor.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName())));
                item.setLink(imagesCursor.getString(imagesCursor.getColumnIndex(Media.GET_RESPONSE_COLUMNS.FILE_BIG.getName())));
                item.setTitle(imagesCursor.getString(imagesCursor.getColumnIndex(Media.GET_RESPONSE_COLUMNS.TITLE.getName())));
                item.setCopyright(imagesCursor.getString(imagesCursor.getColumnIndex(Media.GET_RESPONSE_COLUMNS.COPYRIGHT.getName())));
                item.setSource(imagesCursor.getString(imagesCursor.getColumnIndex(Media.GET_RESPONSE_COLUMNS.LINK.getName())));

                imgList.add(item);
                imagesCursor.moveToNext();
            }

            // A new adapter replaces the previous one and the click listener is set again.
            mAdapter = new ImageAdapter(PhotoGridActivity.this, imgList);
            gridView.setAdapter(mAdapter);
            gridView.setOnItemClickListener(this);
        } catch (DBException e) {
            e.printStackTrace();
            // A database failure ends in an alert whose OK button finishes the activity.
            createAlertDialog(e.getLocalizedMessage());
        }
    }

    /**
     * Called when clicked on thumb. Opens the gallery starting at the clicked photo.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions beyond the list are ignored.
        if (position < imgList.size()) {
            Bundle b = new Bundle();
            b.putParcelable(PhotoGalleryActivity.PARAM_MEDIA_LIST, imgList);

            Intent i = new Intent(PhotoGridActivity.this, PhotoGalleryActivity.class);
            i.putExtras(b);
            i.putExtra(Building.BUILDING_CUR_COL.BUILDING_ID.getName(), building_id);
            // The grid position, not the media ID, is passed as the start key, which relies on the
            // list order matching the grid.
            i.putExtra(PhotoGalleryActivity.STATE_START_PHOTO_ID, position);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, ".onDestroy");
        RestfulServiceHelper.getInstance().unbindService(PhotoGridActivity.this);

        // A pending upload, delete or page load no longer reaches this screen.
        getContentResolver().unregisterContentObserver(observer);
        // Only observers that were created, and so registered, are unregistered.
        if (imageObserver != null) {
            getContentResolver().unregisterContentObserver(imageObserver);
        }
        if (deleteObserver != null) {
            getContentResolver().unregisterContentObserver(deleteObserver);
        }

        Log.e("ZoomImageAdapter", "PhotoGrid: onDestroy - before ImageFetcher cleanup");
        // logHeap also calls System.gc twice after logging.
        logHeap(this.getClass());
        // There is no adapter when the cached media could not be read.
        if (mAdapter != null) {
            mAdapter.getImageFetcher().cleanUp();
        }
        Log.e("ZoomImageAdapter", "PhotoGrid: onDestroy - after ImageFetcher cleanup");
        logHeap(this.getClass());
    }


    @Override
    public void handleError(Throwable e) {
        // The message is the same general server error whatever the throwable is; the shared
        // dialog is dismissed first, and OK closes the screen.
        Log.d(TAG, "this is in the PhotoGridActivity");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        e.printStackTrace();
        createAlertDialog(getString(R.string.exc_general_server));
    }

    /**
     * Called when clicked on AddPhoto button.
     * Invokes alert dialog.
     */
    public void onAddPhotoButtonClicked(View v) {
        // check is user authorized
        if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_LOGIN)) {
            // When login returns false, the choice dialog opens later from onActivityResult on
            // REQUEST_CODE_LOGIN with RESULT_OK.
            addPhoto();
        }
    }

    public void addPhoto() {
        Log.d(TAG, "AddPhoto");
        final CharSequence[] items = {"Take a picture", "Choose from Library"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Index 0 opens the camera; any other index opens the library picker.
                if (item == 0) {
                    makePhoto();
                } else {
                    pickImage();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens a chooser to pick a photo from the gallery.
     */
    private void pickImage() {
        //Pick image from Gallery
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back as REQUEST_PICTURE.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICTURE);
    }

    /**
     * Stores the path of the selected image.
     */
    protected void onImageSelected(Intent data) {
        Uri selectedImageUri = data.getData();
        // The file path from the MediaStore DATA column is preferred, and the URI's own path is
        // the fallback; data must be non-null.
        String selectedImagePath = getPath(selectedImageUri);
        if (selectedImagePath != null) {
            image_path = selectedImagePath;
        } else {
            image_path = selectedImageUri.getPath();
        }
    }

    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to the activity, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // A document or cloud provider may have no file path column, or no row.
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(column_index);
            }
        }
        return null;
    }

    /**
     * Invoke camera for making photo.
     */
    private void makePhoto() {
        //Android Photo Capture Code

        // store image to SD card. Access to the directory
        File imageDirectory = new File(Environment.getExternalStorageDirectory()
                + "/MyFolder/");
        // Creates the folder if it is missing; an existing folder is left as it is.
        imageDirectory.mkdirs();

        // Every capture uses the same file name, so each one overwrites the last; the path is kept
        // in the field and saved with the instance state.
        image_path = Environment.getExternalStorageDirectory() + "/MyFolder/tmp.jpg";
        File newfile = new File(image_path);

        //get the Uri path
        Uri outputFileUri = Uri.fromFile(newfile);

        // create new Intent
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Request code 0 routes the result to case 0 in onActivityResult.
        startActivityForResult(captureIntent, 0);
    }

    /**
     * Processing of result of REQUEST_PICTURE, makePhoto or login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is the camera, REQUEST_PICTURE the library picker and REQUEST_CODE_LOGIN the login
        // screen.
        switch (requestCode) {
            case 0: {
                Log.i(TAG, "resultCode: " + resultCode);
                switch (resultCode) {
                    // Any other result code is ignored.
                    case Activity.RESULT_OK:
                        // finished taking photo
                        onPhotoTaken();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User cancelled"); //cancel photo taking
                        break;
                }

                break;
            }
            case REQUEST_PICTURE: // select photo from gallery
                if (resultCode == Activity.RESULT_OK) { // photo selected
                    onImageSelected(data);
                    // A picked library image goes through the same upload path as a camera photo.
                    onPhotoTaken();
                }
                break;
            case REQUEST_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // After a successful login the choice dialog is shown again.
                    addPhoto();
                }
                break;
        }

    }

    /**
     * Save photo for upload and subscribing on updated gallery info from server.
     */
    protected void onPhotoTaken() {
        // This flag is saved in onSaveInstanceState until the upload is answered. If it is true on
        // restore, onPhotoTaken runs again, which inserts the same image_path again.
        photoTaken = true;

        //decodeing image to Bitmap object
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height.
        options.inSampleSize = 4;

        // image was created and we should upload it
        BitmapFactory.decodeFile(image_path, options);

        // creating progress dialog
        final ProgressDialog uploadDialog = new ProgressDialog(this);
        // The upload dialog cannot be cancelled, so it stays until imageObserver fires.
        uploadDialog.setIndeterminate(true);
        uploadDialog.setCancelable(false);
        uploadDialog.setMessage(getString(R.string.lbl_image_upload));
        uploadDialog.show();

        //Will call back when image was uploaded
        imageObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, ".onChange imageObserver");
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    uploadDialog.dismiss();
                    dialog = new ProgressDialog(PhotoGridActivity.this);
                    dialog.setMessage("Loading images");   // set your messeage to show
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.show();
                }

                getContentResolver().unregisterContentObserver(this);
                // Clearing the flag here keeps a later state save from uploading the same image
                // again.
                photoTaken = false;

                if (MediaManager.getInstance().isHasErrors()) { //error occurrence
                    // Nothing is loaded after a refused upload, so the loading dialog goes too.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    String errorMsg = getString(R.string.exc_image_upload_error);
                    // Only the first key the iterator yields is shown, appended directly after the
                    // resource text as "key - value".
                    if (MediaManager.getInstance().getErrors().size() > 0) {
                        Set<String> keys = MediaManager.getInstance().getErrors().keySet();
                        Iterator<String> iter = keys.iterator();
                        String key = iter.next();
                        errorMsg += key + " - " + MediaManager.getInstance().getErrors().get(key);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoGridActivity.this);
                    builder.setMessage(errorMsg)
                            .setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    try {
                        // The local cache is cleared so the reloaded pages replace it; a database
                        // error shows an alert, but the reload still starts.
                        MediaManager.getInstance().deleteAllMedias();
                    } catch (DBException e) {
                        handleError(e);
                    }
                    MediaManager.getInstance().PAGE_COUNT = 1;
                    // The paging observer is registered before the request so the provider's
                    // change notification reaches it.
                    getContentResolver().registerContentObserver(MediaURI.CONTENT_URI, false, observer);
                    imagesCursor = sendRequest();
                    startManagingCursor(imagesCursor);
                }
            }
        };
        // Registered before the insert so the completion notification cannot arrive before the
        // observer is listening.
        getContentResolver().registerContentObserver(MediaURI.CONTENT_URI, false, imageObserver);

        ContentValues values = new ContentValues();
        values.put("image_path", image_path);
        values.put("building_id", building_id);
        // Inserting image_path and building_id into the media URI starts the upload. Completion is
        // signalled through the observer registered above.
        getContentResolver().insert(MediaURI.CONTENT_URI, values);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag and the path are both saved so a recreated activity can resume the upload.
        outState.putBoolean(PHOTO_TAKEN, photoTaken);
        outState.putString("image_path", image_path);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The path is restored before onPhotoTaken reads it.
        image_path = savedInstanceState.getString("image_path");
        // a photo was taken before the activity was recreated
        if (savedInstanceState.getBoolean(PHOTO_TAKEN)) {
            onPhotoTaken();
        }
    }

    /**
     * Creates and show alert dialog.
     *
     * @param message message that will be shown in the dialog.
     */
    private void createAlertDialog(String message) {
        // The dialog cannot be cancelled, and its OK button also finishes the activity, so every
        // error shown this way closes the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoGridActivity.this);
        builder.setCancelable(false)
                .setTitle(R.string.exc_error)
                .setMessage(message)
                .setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        PhotoGridActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onResume() {
        super.onResume();

        // For example, building 12 is tracked as "/Profile/12/GalleryGrid".
        AnalyticsTrackerManager.getInstance().trackPageView("/Profile/" + building_id + "/GalleryGrid");

        Log.e("ZoomImageAdapter", "PHotoGrid: onResume");
        logHeap(this.getClass());

        // Attached again on each resume so this activity receives the listener's callbacks while
        // it is in front.
        RestfulServiceHelper.getInstance().getListener().attach(PhotoGridActivity.this);
    }


    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        // The menu comes from R.menu.image_delete; only its delete item is handled below.
        inflater.inflate(R.menu.image_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // One-shot observer created on every menu selection: on the first change it clears the
        // cache, restarts paging at page 1 and shows a loading dialog that onDataChanged later
        // dismisses.
        deleteObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, ".onChange");
                getContentResolver().unregisterContentObserver(this);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                try {
                    MediaManager.getInstance().deleteAllMedias();
                } catch (DBException e) {
                    handleError(e);
                }

                MediaManager.getInstance().PAGE_COUNT = 1;
                getContentResolver().registerContentObserver(MediaURI.CONTENT_URI, false, observer);
                imagesCursor = sendRequest();
                startManagingCursor(imagesCursor);

                dialog = new ProgressDialog(PhotoGridActivity.this);
                dialog.setMessage("Loading images");   // set your messeage to show
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        };

        // info.id is the adapter's row ID for the long-pressed cell and is sent as the second
        // delete argument.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menu_delete_image:
                try {
                    dialog = new ProgressDialog(PhotoGridActivity.this);
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.setMessage("Deleting image...");
                    dialog.show();

                    // The observer is registered before the delete call and reloads the grid on the
                    // next change.
                    getContentResolver().registerContentObserver(MediaURI.CONTENT_URI, false, deleteObserver);
                    // The selection is null; the arguments are the building ID followed by the
                    // item ID.
                    getContentResolver().delete(MediaURI.CONTENT_URI, null, new String[]{String.valueOf(building_id), String.valueOf(info.id)});
                } catch(NullPointerException e) {
                    // For example, a null menu info ends here and shows the general error.
                    handleError(e);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Logs native and Java heap figures in MB (bytes divided by 1048576), then calls System.gc
     * twice. The Runtime values are divided as longs before conversion, so 6291455 bytes becomes 5
     * and prints as "5.00".
     */
    public static void logHeap(Class clazz) {
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double(1048576);
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("ZoomImageAdapter", "PhotoGrid: debug. =================================");
        Log.d("ZoomImageAdapter", "PhotoGrid: debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + clazz.getName().replaceAll("com.myapp.android.", "") + "]");
        Log.d("ZoomImageAdapter", "PhotoGrid: debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
        System.gc();
        System.gc();
    }

    @Override
    protected void onPause() {
        // Heap figures are logged before the superclass pause runs.
        Log.e("ZoomImageAdapter", "PhotoGrid: onPause");
        logHeap(this.getClass());
        super.onPause();
    }
}
