/*
 * Drives the photo screens of one building end to end against the replacement server.
 * gridFromBrowse walks from the buildings tab through the building profile into PhotoGridActivity.
 * The tests then add photos through a camera or library result, delete them by long press, or page
 * and pinch in the gallery. Two content providers are registered for the test: one answers as the
 * media store and one as a document provider, and both read the file in the shared static
 * MediaStoreProvider.picked. Gestures are built by touch and played out by settle, which moves the
 * clock forward frame by frame so that scrolling and zoom animations finish.
 */
package com.torbebex.buildings.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.storage.MediaURI;
import com.torbebex.buildings.ui.zoom.ImageZoomView;
import com.torbebex.buildings.ui.zoom.MyPhotoGallery;
import com.torbebex.replacement.ReplacementServer;

/** The photo grid of a building (add by camera or library, delete) and the gallery with zoom. */
public class PhotosTest extends AppTestBase {

	/**
	 * Pauses and resumes the grid by hand around the login screen, so the grid sees the lifecycle
	 * order it would see on a device.
	 */
	private static final Instrumentation LIFECYCLE = new Instrumentation();

	/**
	 * The device's media store: the framework has it index the camera's output file (the app
	 * targets API 22) and gets the file's Uri back; a picked library image resolves to its file.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The image file that both providers report. A test must set it before a library pick is
		 * delivered, because query reads its path.
		 */
		static File picked;
		/**
		 * Answers every call, whatever the method name, with a file Uri built from the path
		 * argument and stored under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * Returns one row with one column, DATA, holding picked's path, so any media Uri asked
		 * about resolves to that file.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked.getPath() });
			return c;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A cloud or document provider: it names the picked image but has no file path column. */
	public static class DocumentProvider extends MediaStoreProvider {
		/**
		 * Returns only a DISPLAY_NAME column holding the file's name, so code that looks for a
		 * DATA path finds none here and has only the Uri itself to go on.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { picked.getName() });
			return c;
		}
	}

	@Test
	public void aGuestTakesAPhotoForABuildingAndDeletesIt() throws Exception {
		// As a guest the grid shows the building's two server photos, counted in the header.
		PhotoGridActivity grid = gridFromBrowse(false).get();
		assertEquals("Photos(2)", text(grid, R.id.actionbar_header));
		grid.onAddPhotoButtonClicked(null);
		// Adding a photo as a guest opens the login screen first, and logIn answers it before the
		// photo source menu is used.
		logIn(grid);
		Intent camera = choose(grid, 0);
		// The test takes the camera's part by writing a 40×40 JPEG to the file the grid named in
		// EXTRA_OUTPUT. The result then carries no data intent, because the picture is already in
		// that output file.
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40);
		shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the photo in the grid", () -> text(grid, R.id.actionbar_header).equals("Photos(3)"));
		// The server's count for building 1 is now three, so the upload reached the server and was
		// not only drawn in the grid.
		assertEquals(3, ReplacementServer.mediaCount(1));

		delete(grid, 2); // the new photo, alice's
		waitFor("the grid without it", () -> text(grid, R.id.actionbar_header).equals("Photos(2)"));
		assertEquals(2, ReplacementServer.mediaCount(1));
	}

	@Test
	public void theGalleryPagesThroughThePhotosAndZooms() {
		PhotoGridActivity grid = gridFromBrowse(true).get();
		GridView thumbs = (GridView) grid.findViewById(R.id.photo_grid);
		// Clicking the second thumbnail opens the gallery on the second photo, shown as 2/2.
		thumbs.performItemClick(thumbs.getChildAt(1), 1, thumbs.getItemIdAtPosition(1));
		PhotoGalleryActivity gallery = (PhotoGalleryActivity) follow(grid);
		MyPhotoGallery photos = (MyPhotoGallery) gallery.findViewById(R.id.phtogallery);
		shown(photos);
		assertEquals("2/2 Roof lights", text(gallery, R.id.top_image_pos) + " " + text(gallery, R.id.top_image_title));
		assertEquals(View.GONE, gallery.findViewById(R.id.bottom_gallery_bar).getVisibility());

		swipe(photos, 60, 260); // back to the first photo
		assertEquals("1/2 Gallery from the river", text(gallery, R.id.top_image_pos) + " " + text(gallery, R.id.top_image_title));
		assertEquals("Copyright: Bob Builder", text(gallery, R.id.bottom_image_copyright));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.bottom_gallery_bar).getVisibility());

		ImageZoomView photo = shown(photos);
		// The scale of the photo as first fitted, used as the baseline for the pinch.
		float fitted = values(photo)[Matrix.MSCALE_X];
		long t = SystemClock.uptimeMillis();
		// Pinch: the first finger goes down at x 75 and the second at 245, 170 apart. Seven moves
		// spread them 20 px further each time, ending at 5 and 315, 310 apart. That is a gain of
		// about 310/170 ≈ 1.8, above the 1.3 that is asserted.
		photos.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 75));
		// Pointer index 1 in the action's index bits marks the second finger going down.
		photos.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 75, 245));
		for (int k = 1; k <= 7; k++) {
			photos.dispatchTouchEvent(touch(t, t + 10 + 20 * k, MotionEvent.ACTION_MOVE, 75 - 10 * k, 245 + 10 * k));
		}
		photos.dispatchTouchEvent(touch(t, t + 170, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 315));
		photos.dispatchTouchEvent(touch(t, t + 180, MotionEvent.ACTION_UP, 5));
		// Lets any fling or zoom animation started by the release run out before the scale is
		// read.
		settle();
		assertTrue("zoomed in", values(photo)[Matrix.MSCALE_X] > fitted * 1.3f);

		swipe(photos, 260, 60); // while zoomed a drag moves the photo (to its right edge), not to the next one
		float[] m = values(photo);
		// The scaled image's right edge, translation plus intrinsic width times scale, lines up
		// with the view's width within one pixel. The label stays 1/2, which shows the drag panned
		// the photo instead of paging.
		assertEquals(photo.getWidth(), m[Matrix.MTRANS_X] + photo.getDrawable().getIntrinsicWidth() * m[Matrix.MSCALE_X], 1);
		assertEquals("1/2", text(gallery, R.id.top_image_pos));
	}

	@Test
	public void refusalsAreReportedOnceAndTheNextUploadIsTaken() throws Exception {
		// With credentials stored beforehand, adding a photo asks for no login.
		loggedIn();
		PhotoGridActivity grid = gridFromBrowse(false).get();
		delete(grid, 0); // bob's photo: the server refuses
		// Waits until the latest dialog has closed. The grid and the server both still hold two
		// photos afterwards.
		waitFor("the grid again", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Photos(2)", text(grid, R.id.actionbar_header));
		assertEquals(2, ReplacementServer.mediaCount(1));

		grid.onAddPhotoButtonClicked(null);
		Intent camera = choose(grid, 0); // the camera gives back nothing
		// Nothing was written to the camera's output file, so the upload has no image to send.
		shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
		// The wait passes over any progress dialog and stops at the first other alert that is
		// showing.
		waitFor("the refusal", () -> !(latestAlert() instanceof ProgressDialog) && latestAlert().isShowing());
		assertEquals("Image upload failed: file - No image received", alertMessage());
		latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs what the dismissal posted before checking that no dialog is still up.
		idle(Duration.ZERO);
		assertTrue("nothing left on screen", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));

		MediaStoreProvider.picked = write(new File(grid.getCacheDir(), "library.png"), 20);
		grid.onAddPhotoButtonClicked(null);
		Intent library = choose(grid, 1);
		// The result is a media store Uri, which MediaStoreProvider's query resolves to
		// library.png's path.
		shadowOf(grid).receiveResult(library, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor("the photo in the grid", () -> text(grid, R.id.actionbar_header).equals("Photos(3)"));
		assertEquals(3, ReplacementServer.mediaCount(1));
		// latestAlert is still the dismissed refusal, so this checks that no new alert came for
		// the library upload.
		assertFalse("no error for it", latestAlert().isShowing());
	}

	@Test
	public void aPhotoIsUploadedOnceWhenTheGridIsRecreated() throws Exception {
		loggedIn();
		// The controller is kept so the activity can be recreated. c.get() returns the current
		// instance after each recreate, which is why the lambdas call it again each time.
		ActivityController<PhotoGridActivity> c = gridFromBrowse(false);
		c.get().onAddPhotoButtonClicked(null);
		Intent camera = choose(c.get(), 0);
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40);
		c.recreate(); // the system needed the memory while the camera was in front
		// The camera result goes to the new instance, not to the one that started the camera. The
		// test passes only if that new instance uploads the written file.
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the photo in the grid", () -> text(c.get(), R.id.actionbar_header).equals("Photos(3)"));

		c.recreate(); // turning the device
		// A second recreate must not send the photo again, so the server count stays at three.
		waitFor("the grid to settle", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, ReplacementServer.mediaCount(1));
	}

	@Test
	public void aPhotoFromACloudProviderIsUploadedByItsUrisPath() throws Exception {
		loggedIn();
		PhotoGridActivity grid = gridFromBrowse(false).get();
		// Registers DocumentProvider under its own authority. The data Uri is that authority
		// followed by the file's absolute path, so the Uri's path part names the file on disk.
		Robolectric.setupContentProvider(DocumentProvider.class, "com.example.documents");
		MediaStoreProvider.picked = write(new File(grid.getCacheDir(), "cloud.png"), 20);
		grid.onAddPhotoButtonClicked(null);
		Intent library = choose(grid, 1);
		shadowOf(grid).receiveResult(library, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.documents" + MediaStoreProvider.picked.getPath())));
		waitFor("the photo in the grid", () -> text(grid, R.id.actionbar_header).equals("Photos(3)"));
		assertEquals(3, ReplacementServer.mediaCount(1));
	}

	@Test
	public void aGridLeftWhileADeleteIsPendingIsLeftAlone() {
		loggedIn();
		ActivityController<PhotoGridActivity> c = gridFromBrowse(false);
		// answered[0] is the flag returned by notified for changes on the media Uri; the test
		// waits on it after the grid is gone.
		boolean[] answered = notified(MediaURI.CONTENT_URI);
		int shown;
		// The delete, the dialog count and the grid's destruction all happen while the class lock
		// is held. This way the count is taken before the grid is gone and can be compared after
		// the answer arrives.
		synchronized (ReplacementServer.class) { // the answer is slow to come
			delete(c.get(), 1); // alice's photo
			shown = ShadowDialog.getShownDialogs().size();
			c.pause().stop().destroy(); // the user leaves
		}
		waitFor("the answer", () -> answered[0]);
		// The delete still went through on the server, leaving one photo.
		assertEquals(1, ReplacementServer.mediaCount(1));
		assertEquals("no dialog on the closed grid", shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aGridReopenedInANewProcessThatCannotReadItsPhotosClosesOnOk() throws Exception {
		ActivityController<PhotoGridActivity> c = gridFromBrowse(false);
		Bundle saved = new Bundle();
		// State is saved between pause and stop, in the order used on the API level the app
		// targets. The bundle then seeds a new instance after freshProcess.
		c.pause().saveInstanceState(saved).stop(); // the user switches away and the system ends the process
		freshProcess();
		// Rebuilt from the same intent and the saved bundle, as the system does when it restores a
		// killed process.
		ActivityController<PhotoGridActivity> again = Robolectric.buildActivity(PhotoGridActivity.class, c.getIntent()).setup(saved);
		idle(Duration.ZERO);
		// The reopened grid cannot read its photos, so it shows the general server error. OK on
		// that error finishes the activity.
		assertEquals(again.get().getString(R.string.exc_general_server), alertMessage());
		latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(Duration.ZERO);
		assertTrue(again.get().isFinishing());
		again.pause().stop().destroy();
	}

	/** Browse → the row of building 1 → its profile → the media strip row (or the menu's photo item). */
	private static ActivityController<PhotoGridActivity> gridFromBrowse(boolean byMenu) {
		// The device position is set before the launch and again once the tab exists, so the place
		// is in effect both while the app starts and afterwards.
		deviceAt(51.5074, -0.1278);
		// The media store provider is registered here, so every test that opens a grid has it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ListActivity browse = (ListActivity) tab(launchToMain(), "buildings");
		deviceAt(51.5074, -0.1278);
		waitFor("the buildings", () -> browse.getListAdapter() != null && browse.getListAdapter().getCount() > 2);
		ListView rows = browse.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			// Clicks the row whose item id is building 1. If no row matches, follow has nothing to
			// open.
			if (rows.getItemIdAtPosition(i) == 1) {
				shadowOf(rows).performItemClick(i);
			}
		}
		ListActivity profile = (ListActivity) follow(browse);
		ListView list = profile.getListView();
		// A strip counts only once its first image view carries a tag, meaning a photo has been
		// bound to it.
		waitFor("the profile's photo strip", () -> strip(list) != null);
		if (byMenu) {
			profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_photo));
		} else {
			View row = strip(list);
			list.performItemClick(row, list.getPositionForView(row), 0);
		}
		// Builds the grid from the intent the profile started and runs it through setup.
		// idle(ZERO) then runs the work its creation posted.
		ActivityController<PhotoGridActivity> c = Robolectric.buildActivity(PhotoGridActivity.class, nextStarted(profile)).setup();
		idle(Duration.ZERO);
		return c;
	}

	/** The profile's media row once it shows the first photo, or null. */
	private static View strip(ListView list) {
		// Scans only the list's attached children, so a strip scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View photo = list.getChildAt(i).findViewById(R.id.building_profile_mediaImage1);
			if (photo != null && photo.getTag() != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void loggedIn() {
		// Writes the user and password straight into TorbeBexPrefs, and commit stores them at
		// once. A screen opened afterwards finds them already there.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
	}

	/** Answers the login screen the grid opened, as alice. */
	private static void logIn(Activity asker) {
		// The login intent is the one the grid started for a result, so the later receiveResult
		// answers that same request.
		Intent login = shadowOf(asker).getNextStartedActivityForResult().intent;
		// The grid is paused while login is in front and resumed only after its result arrives,
		// the order a device uses.
		LIFECYCLE.callActivityOnPause(asker);
		LoginActivity screen = (LoginActivity) launch(login);
		((EditText) screen.findViewById(R.id.login_username)).setText("alice");
		((EditText) screen.findViewById(R.id.login_password)).setText("secret1");
		screen.onLoginClick(null);
		// Login finishes only after the server has answered, so this waits for the round trip.
		waitFor("the login", screen::isFinishing);
		shadowOf(asker).receiveResult(login, Activity.RESULT_OK, null);
		LIFECYCLE.callActivityOnResume(asker);
	}

	/** Picks "Take a picture" (0) or "Choose from Library" (1); the intent the grid then started. */
	private static Intent choose(Activity grid, int item) {
		// Clicks the given item of the source menu opened by the add button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(grid).getNextStartedActivityForResult().intent;
	}

	private static File write(File f, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Compresses a blank size×size bitmap as JPEG at quality 90. The file is returned so a
			// test can store it in picked in one step.
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Long press on the thumbnail, then Delete in its menu. */
	private static void delete(Activity grid, int position) {
		GridView thumbs = (GridView) grid.findViewById(R.id.photo_grid);
		// getChildAt counts from the first visible cell, so the adapter position is shifted by
		// getFirstVisiblePosition. This means the cell must be on screen.
		thumbs.getChildAt(position - thumbs.getFirstVisiblePosition()).performLongClick();
		idle(Duration.ZERO);
		// Item 0 of the long-press menu is Delete. Each idle runs the work posted by the previous
		// click.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(Duration.ZERO);
	}

	/** The photo on screen once it has loaded. */
	private static ImageZoomView shown(MyPhotoGallery photos) {
		// Waits until the gallery has a selected zoom view and its ViewSwitcher is showing child
		// 1.
		waitFor("the photo", () -> photos.selectedImageZoomView != null
				&& ((ViewSwitcher) photos.getSelectedView()).getDisplayedChild() == 1);
		return photos.selectedImageZoomView;
	}

	private static float[] values(ImageZoomView photo) {
		// getValues fills the nine entries row by row, and the Matrix.M constants index into them.
		float[] v = new float[9];
		photo.getImageMatrix().getValues(v);
		return v;
	}

	private static void swipe(View v, float from, float to) {
		// Five moves 10 ms apart split the distance evenly: 60 to 260 steps through 100, 140, 180,
		// 220 and 260. The up comes 60 ms after the down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, from));
		for (int k = 1; k <= 5; k++) {
			v.dispatchTouchEvent(touch(t, t + 10 * k, MotionEvent.ACTION_MOVE, from + (to - from) * k / 5));
		}
		v.dispatchTouchEvent(touch(t, t + 60, MotionEvent.ACTION_UP, to));
		settle();
	}

	/** A touch event at time t of one finger per x (all at y 200), the gesture begun at down. */
	private static MotionEvent touch(long down, long t, int action, float... xs) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Pointer i gets id i, so the ids match the indexes named in the action codes.
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xs[i];
			c[i].y = 200;
			c[i].pressure = 1;
		}
		// Meta state, button state, device, edge flags, source and flags are all 0, and both
		// precisions are 1.
		return MotionEvent.obtain(down, t, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Lets the screen animate as time passes (the gallery's scroller reposts itself at once). */
	private static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs 100 frames of 16 ms, 1.6 s of clock in all. Each frame runs at most 20 tasks,
		// because a task that reposts itself keeps the looper from ever going idle.
		for (int i = 0; i < 100; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int k = 0; k < 20 && !looper.isIdle(); k++) {
				looper.runOneTask();
			}
		}
	}

	@Test
	public void aPhotoWhoseDownloadBrokeOffIsDownloadedAgainNextTime() {
		PhotoGridActivity grid = gridFromBrowse(true).get();
		// The server cuts off the next download of the second photo's 800x600 image.
		ReplacementServer.breakOffNext("/img/m/2/800x600.png");
		GridView thumbs = (GridView) grid.findViewById(R.id.photo_grid);
		thumbs.performItemClick(thumbs.getChildAt(1), 1, thumbs.getItemIdAtPosition(1));
		Activity gallery = follow(grid);
		// After the cut-off download, the page holds no bitmap.
		assertFalse("a blank page", shown((MyPhotoGallery) gallery.findViewById(R.id.phtogallery)).getDrawable()
				instanceof android.graphics.drawable.BitmapDrawable);
		gallery.finish();

		// Opening the same photo again must fetch it anew. This passes only if the broken download
		// was not kept as the image.
		thumbs.performItemClick(thumbs.getChildAt(1), 1, thumbs.getItemIdAtPosition(1));
		Activity again = follow(grid);
		assertTrue("the photo", shown((MyPhotoGallery) again.findViewById(R.id.phtogallery)).getDrawable()
				instanceof android.graphics.drawable.BitmapDrawable);
	}
}
