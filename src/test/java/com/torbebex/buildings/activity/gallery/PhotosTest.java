package com.torbebex.buildings.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.replacement.ReplacementServer;

public class PhotosTest extends AppTestBase {

	private static final Instrumentation LIFECYCLE = new Instrumentation();

	/**
	 * The device's media store, which the framework asks to index the camera's output file (the app
	 * targets API 22); the Uri it answers goes to the camera, here the file's own.
	 */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		static File picked;
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked.getPath() });
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	private static MotionEvent touch(long down, long t, int action, float[]... pts) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pts.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pts.length];
		for (int i = 0; i < pts.length; i++) {
			pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords(); pc[i].x = pts[i][0]; pc[i].y = pts[i][1]; pc[i].pressure = 1; pc[i].size = 1;
		}
		return MotionEvent.obtain(down, t, action, pts.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void gallery() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		ListActivity browse = (ListActivity) tab(main, "buildings");
		deviceAt(51.5074, -0.1278);
		waitFor("rows", () -> browse.getListAdapter() != null && browse.getListAdapter().getCount() > 2);
		ListView list = browse.getListView();
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) == 1) pos = i;
		shadowOf(list).performItemClick(pos);
		ListActivity profile = (ListActivity) follow(browse);
		waitFor("profile media", () -> com.torbebex.buildings.manager.MediaManager.getInstance().PAGE_COUNT == 2);
		profile.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_add_photo));
		PhotoGridActivity grid = (PhotoGridActivity) follow(profile);
		GridView g = (GridView) grid.findViewById(R.id.photo_grid);
		System.out.println("GRID " + g.getAdapter().getCount() + " children " + g.getChildCount());
		g.performItemClick(g.getChildAt(1), 1, g.getItemIdAtPosition(1));
		PhotoGalleryActivity gal = (PhotoGalleryActivity) follow(grid);
		com.torbebex.buildings.ui.zoom.MyPhotoGallery mg = (com.torbebex.buildings.ui.zoom.MyPhotoGallery) gal.findViewById(R.id.phtogallery);
		waitFor("image", () -> mg.selectedImageZoomView != null && ((android.widget.ViewSwitcher) mg.getSelectedView()).getDisplayedChild() == 1);
		System.out.println("GALLERY " + ((android.widget.TextView) gal.findViewById(R.id.top_image_pos)).getText() + " | " + ((android.widget.TextView) gal.findViewById(R.id.top_image_title)).getText() + " | " + ((android.widget.TextView) gal.findViewById(R.id.bottom_image_copyright)).getText() + " " + gal.findViewById(R.id.bottom_gallery_bar).getVisibility());
		System.out.println("SIZE " + mg.getWidth() + "x" + mg.getHeight() + " view " + mg.selectedImageZoomView.getWidth() + " matrix " + mg.selectedImageZoomView.getImageMatrix() + " drawable " + mg.selectedImageZoomView.getDrawable());
		// swipe right to previous
		long d = android.os.SystemClock.uptimeMillis();
		mg.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[] { 60, 200 }));
		for (int k = 1; k <= 5; k++) mg.dispatchTouchEvent(touch(d, d + k * 10, MotionEvent.ACTION_MOVE, new float[] { 60 + k * 40, 200 }));
		mg.dispatchTouchEvent(touch(d, d + 60, MotionEvent.ACTION_UP, new float[] { 260, 200 }));
		idle(java.time.Duration.ofSeconds(2));
		System.out.println("AFTER SWIPE " + ((android.widget.TextView) gal.findViewById(R.id.top_image_pos)).getText() + " | " + ((android.widget.TextView) gal.findViewById(R.id.top_image_title)).getText() + " | " + gal.findViewById(R.id.bottom_gallery_bar).getVisibility() + " sel " + mg.getSelectedItemPosition());
		waitFor("image", () -> ((android.widget.ViewSwitcher) mg.getSelectedView()).getDisplayedChild() == 1);
		com.torbebex.buildings.ui.zoom.ImageZoomView z = mg.selectedImageZoomView;
		System.out.println("MATRIX " + z.getImageMatrix());
		// pinch out
		d = android.os.SystemClock.uptimeMillis();
		mg.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[] { 140, 200 }));
		mg.dispatchTouchEvent(touch(d, d + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 140, 200 }, new float[] { 180, 200 }));
		for (int k = 1; k <= 5; k++) mg.dispatchTouchEvent(touch(d, d + 10 + k * 20, MotionEvent.ACTION_MOVE, new float[] { 140 - k * 20, 200 }, new float[] { 180 + k * 20, 200 }));
		mg.dispatchTouchEvent(touch(d, d + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 40, 200 }, new float[] { 280, 200 }));
		mg.dispatchTouchEvent(touch(d, d + 140, MotionEvent.ACTION_UP, new float[] { 40, 200 }));
		idle(java.time.Duration.ofSeconds(1));
		System.out.println("ZOOMED " + z.getImageMatrix() + " sel " + mg.getSelectedItemPosition());
		// drag while zoomed
		d = android.os.SystemClock.uptimeMillis();
		mg.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[] { 60, 200 }));
		for (int k = 1; k <= 5; k++) mg.dispatchTouchEvent(touch(d, d + k * 10, MotionEvent.ACTION_MOVE, new float[] { 60 + k * 40, 200 }));
		mg.dispatchTouchEvent(touch(d, d + 60, MotionEvent.ACTION_UP, new float[] { 260, 200 }));
		idle(java.time.Duration.ofSeconds(2));
		System.out.println("PANNED " + z.getImageMatrix() + " sel " + mg.getSelectedItemPosition() + " " + ((android.widget.TextView) gal.findViewById(R.id.top_image_pos)).getText());
	}

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		deviceAt(51.5074, -0.1278);
		MainActivity main = launchToMain();
		ListActivity browse = (ListActivity) tab(main, "buildings");
		deviceAt(51.5074, -0.1278);
		waitFor("rows", () -> browse.getListAdapter() != null && browse.getListAdapter().getCount() > 2);
		ListView list = browse.getListView();
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) == 1) pos = i;
		shadowOf(list).performItemClick(pos);
		ListActivity profile = (ListActivity) follow(browse);
		waitFor("profile", () -> profile.getListAdapter() != null && ReplacementServer.mediaCount(1) == 2);
		idle(java.time.Duration.ofSeconds(1));
		ListView pl = profile.getListView();
		int mp = -1;
		for (int i = 0; i < pl.getChildCount(); i++) if (pl.getChildAt(i).findViewById(R.id.building_profile_mediaImage1) != null) mp = i;
		System.out.println("MEDIA ROW " + mp + " children " + pl.getChildCount());
		pl.performItemClick(pl.getChildAt(mp), pl.getFirstVisiblePosition() + mp, 0);
		PhotoGridActivity grid = (PhotoGridActivity) follow(profile);
		GridView g = (GridView) grid.findViewById(R.id.photo_grid);
		System.out.println("GRID " + g.getAdapter().getCount() + " " + ((android.widget.TextView) grid.findViewById(R.id.actionbar_header)).getText());
		grid.onAddPhotoButtonClicked(null);
		Intent login = shadowOf(grid).getNextStartedActivityForResult().intent;
		LoginActivity screen = (LoginActivity) launch(login);
		((EditText) screen.findViewById(R.id.login_username)).setText("alice");
		((EditText) screen.findViewById(R.id.login_password)).setText("secret1");
		screen.onLoginClick(null);
		waitFor("the login", screen::isFinishing);
		shadowOf(grid).receiveResult(login, Activity.RESULT_OK, null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(grid).getNextStartedActivityForResult().intent;
		System.out.println("CAMERA " + camera);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = new File(out.getPath());
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
		System.out.println("FILE " + f + " " + f.length());
		shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("upload", () -> ReplacementServer.mediaCount(1) == 3);

		waitFor("grid", () -> g.getAdapter().getCount() == 3);
		System.out.println("GRID " + g.getAdapter().getCount() + " " + ((android.widget.TextView) grid.findViewById(R.id.actionbar_header)).getText());
		// refused: camera writes nothing
		grid.onAddPhotoButtonClicked(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera2 = shadowOf(grid).getNextStartedActivityForResult().intent;
		new File(((Uri) camera2.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
		new File(((Uri) camera2.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).createNewFile();
		shadowOf(grid).receiveResult(camera2, Activity.RESULT_OK, null);
		waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("No image"));
		System.out.println("ALERT " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(java.time.Duration.ZERO);
		System.out.println("DIALOGS " + org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().map(d -> d.getClass().getSimpleName() + ":" + d.isShowing()).collect(java.util.stream.Collectors.toList()));
		// library
		File lib = new File(grid.getCacheDir(), "lib.png");
		try (FileOutputStream o = new FileOutputStream(lib)) { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
		MediaStoreProvider.picked = lib;
		grid.onAddPhotoButtonClicked(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(grid).getNextStartedActivityForResult().intent;
		System.out.println("CHOOSER " + chooser);
		shadowOf(grid).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor("upload2", () -> ReplacementServer.mediaCount(1) == 4);
		waitFor("grid2", () -> g.getAdapter().getCount() == 4);
		System.out.println("ALERT " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + " " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
		System.out.println("DIALOGS " + org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().map(d -> d.getClass().getSimpleName() + ":" + d.isShowing()).collect(java.util.stream.Collectors.toList()));
		// delete by long press
		idle(java.time.Duration.ofSeconds(1));
		System.out.println("CHILDREN " + g.getChildCount() + " ids " + g.getItemIdAtPosition(0) + "," + g.getItemIdAtPosition(1));
		g.getChildAt(0).performLongClick();
		idle(java.time.Duration.ZERO);
		System.out.println("MENU DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(java.time.Duration.ofSeconds(1));
		waitFor("grid after delete", () -> g.getAdapter().getCount() == 4 && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		System.out.println("AFTER BOB DELETE server " + ReplacementServer.mediaCount(1));
		g.getChildAt(1).performLongClick();
		idle(java.time.Duration.ZERO);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("deleted", () -> ReplacementServer.mediaCount(1) == 3);
		waitFor("grid3", () -> g.getAdapter().getCount() == 3);
		// gallery
		g.performItemClick(g.getChildAt(0), 0, g.getItemIdAtPosition(0));
		PhotoGalleryActivity gal = (PhotoGalleryActivity) follow(grid);
		idle(java.time.Duration.ofSeconds(1));
		System.out.println("GALLERY " + ((android.widget.TextView) gal.findViewById(R.id.top_image_pos)).getText() + " | " + ((android.widget.TextView) gal.findViewById(R.id.top_image_title)).getText() + " | " + ((android.widget.TextView) gal.findViewById(R.id.bottom_image_copyright)).getText() + " " + gal.findViewById(R.id.bottom_gallery_bar).getVisibility());
	}
}
