/*
 * Walks from the buildings tab to building 1's comments and exercises reading, paging, login,
 * posting, sharing and photo upload against ReplacementServer. The comments helper stores
 * credentials when a logged-in user is wanted, opens the profile through ProfileTest and follows
 * the comments row, and add goes on to the new-comment screen with a body typed in. Several tests
 * hold the ReplacementServer class lock so that the server's answer waits while the screen is
 * paused and destroyed, then check that the late answer opens nothing. ReplacementServer's comment
 * and media counts are read to confirm what reached the server. The profile field keeps the
 * profile screen so a test can return to it after the comments screens.
 */
package com.torbebex.buildings.activity.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torbebex.buildings.activity.profile.ProfileTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.gallery.PhotosTest;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.activity.profile.ProfileTest;
import com.torbebex.buildings.storage.CommentURI;
import com.torbebex.replacement.ReplacementServer;

/** Reading a building's comments and posting one (with a photo, shared to Twitter or Facebook). */
public class CommentsTest extends AppTestBase {

	/**
	 * Set by comments, and read later by tests that go back to the profile or open its comments
	 * row again.
	 */
	private BuildingProfileActivityV2 profile;

	/** Browse → Thames Light Gallery → its comments row. */
	private CommentsActivity comments(boolean alice) {
		if (alice) {
			// Storing these credentials makes the app treat the user as logged in, so Add goes
			// straight to the new-comment screen instead of the login screen.
			RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
					.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		}
		deviceAt(51.5074, -0.1278);
		profile = ProfileTest.open(tab(launchToMain(), "buildings"), 1);
		ProfileTest.tapRow(profile, R.id.building_profile_comments_count);
		return shown((CommentsActivity) follow(profile));
	}

	private static CommentsActivity shown(CommentsActivity comments) {
		// The header first reads "Comments" alone and gains the count in brackets once comments
		// have loaded.
		waitFor("the comments", () -> text(comments, R.id.actionbar_header).startsWith("Comments("));
		return comments;
	}

	/** The new-comment screen, from the comments' Add button (the user logged in). */
	private NewCommentActivity add(String text) {
		CommentsActivity comments = comments(true);
		tap(comments, R.string.btn_add_comment);
		NewCommentActivity add = (NewCommentActivity) follow(comments);
		((EditText) add.findViewById(R.id.new_comment_body)).setText(text);
		return add;
	}

	private static List<String> column(CommentsActivity comments, int id) {
		ListView list = comments.getListView();
		List<String> out = new ArrayList<String>();
		// Every adapter position is read, so the result also shows how many comments the list
		// holds.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(ProfileTest.text(list.getAdapter().getView(i, null, list), id));
		}
		return out;
	}

	/** 17 more comments on the building: 20 in all, two pages. */
	@SuppressWarnings("unchecked")
	private static void twoPages() throws Exception {
		Field f = ReplacementServer.class.getDeclaredField("comments");
		f.setAccessible(true);
		// The server starts with 3 comments on building 1, so 17 more make 20, which spans two
		// pages.
		for (int i = 0; i < 17; i++) {
			((List<JSONObject>) f.get(null)).add(new JSONObject().put("id", 100 + i).put("building_id", 1).put("user_id", 1)
					.put("text", "Note " + i).put("created_at", String.format("2012-0%d-%02d 12:00:00", 3 + i % 3, 1 + i)));
		}
	}

	@Test
	public void theCommentsRowListsEveryPageNewestFirst() throws Exception {
		twoPages();
		CommentsActivity comments = comments(false);
		waitFor("every page", () -> text(comments, R.id.actionbar_header).equals("Comments(20)"));
		List<String> dates = column(comments, R.id.comments_comment_date);
		assertEquals(20, dates.size());
		for (int i = 1; i < dates.size(); i++) {
			// The dates are compared as text; this orders them correctly only because the
			// fixed-width format keeps month and day at two digits each.
			assertTrue(dates.get(i - 1).compareTo(dates.get(i)) > 0);
		}
		// The month is 3 + i % 3 and the day 1 + i, so i = 14 gives month 5 and day 15, the latest
		// of the added notes, and it is expected first.
		assertEquals("Note 14", column(comments, R.id.comments_comment_body).get(0));
	}

	@Test
	public void commentsLeftBeforeTheirPagesLoadAreLeftAlone() throws Exception {
		twoPages();
		deviceAt(51.5074, -0.1278);
		profile = ProfileTest.open(tab(launchToMain(), "buildings"), 1);
		ProfileTest.tapRow(profile, R.id.building_profile_comments_count);
		ActivityController<CommentsActivity> left;
		// While this thread holds the ReplacementServer class lock the first page is not answered,
		// so the screen is destroyed before any page reaches it.
		synchronized (ReplacementServer.class) { // the first page is slow to come
			left = Robolectric.buildActivity(CommentsActivity.class, nextStarted(profile)).setup();
			left.pause().stop().destroy(); // Home, and the system takes the screen back
		}

		ProfileTest.tapRow(profile, R.id.building_profile_comments_count); // later the comments again
		CommentsActivity again = shown((CommentsActivity) follow(profile));
		waitFor("every page", () -> text(again, R.id.actionbar_header).equals("Comments(20)"));
		// The destroyed screen's header still has no count: pages answered after it was left were
		// not applied to it.
		assertEquals("Comments", text(left.get(), R.id.actionbar_header));
	}

	@Test
	public void aGuestLogsInPostsAndSeesTheCommentInTheListAndProfile() {
		CommentsActivity comments = comments(false);
		tap(comments, R.string.btn_add_comment);
		Intent login = nextStarted(comments);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity screen = (LoginActivity) launch(login);
		((EditText) screen.findViewById(R.id.login_username)).setText("bob");
		((EditText) screen.findViewById(R.id.login_password)).setText("secret2");
		screen.onLoginClick(null);
		waitFor("the login", screen::isFinishing);
		// The login screen's OK result is handed to the comments screen by hand, which then opens
		// the new-comment screen.
		shadowOf(comments).receiveResult(login, Activity.RESULT_OK, null);
		NewCommentActivity add = (NewCommentActivity) follow(comments);

		tap(add, R.string.btn_send); // nothing typed: nothing sent
		idle(Duration.ofSeconds(1));
		// A send with an empty body must not reach the server, so building 1 still has its 3
		// comments.
		assertEquals(3, ReplacementServer.commentCount(1));
		((EditText) add.findViewById(R.id.new_comment_body)).setText("Worth the walk along the river.");
		// After the 31 characters typed, the counter shows 969 characters left.
		assertEquals("969", text(add, R.id.new_comment_chars));
		tap(add, R.string.btn_send);
		waitFor("the list again", () -> shadowOf(add).peekNextStartedActivity() != null);
		CommentsActivity again = shown((CommentsActivity) follow(add));
		assertEquals("Comments(4)", text(again, R.id.actionbar_header));
		assertEquals("Worth the walk along the river.", column(again, R.id.comments_comment_body).get(0));
		// The new comment sits at the top of the list and is credited to the user who logged in.
		assertEquals("bob commented", column(again, R.id.comments_comment_owner).get(0));

		// Restarting the profile makes it reload, so the count and the latest comment show the new
		// post.
		new android.app.Instrumentation().callActivityOnRestart(profile); // Back to the profile
		waitFor("the new count", () -> ProfileTest.text(profile, R.id.building_profile_comments_count).equals("4"));
		assertEquals("Worth the walk along the river.", ProfileTest.text(profile, R.id.building_profile_comment));
	}

	@Test
	public void aCommentIsSharedToTwitterUpTo140CharactersAndToFacebook() {
		// The text is 196 characters long, so the tweet must be cut to its first 140.
		String text = "A long look at the river from the roof terrace, " + "then down the stairs to the gallery; ".repeat(4);
		NewCommentActivity add = add(text);
		tap(add, R.string.btn_twitter);
		waitFor("the browser", () -> shadowOf(add).peekNextStartedActivity() != null);
		Intent browser = nextStarted(add);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Twitter's authorization opens in a browser carrying the request token the server handed
		// out.
		assertEquals("http://api.example/twitter/oauth/authorize?oauth_token=" + ReplacementServer.lastRequestToken(),
				browser.getDataString());
		// The browser's callback comes back as a new intent carrying the token and verifier, which
		// lets the tweet be posted.
		add.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torbebex://twittcomment?oauth_token="
				+ ReplacementServer.lastRequestToken() + "&oauth_verifier=" + ReplacementServer.twitterVerifier())));
		waitFor("the tweet", () -> ReplacementServer.lastTweet() != null);
		assertEquals(text.substring(0, 140), ReplacementServer.lastTweet());

		tap(add, R.string.btn_facebook_share);
		// The first of the two Facebook log lines is not checked; the second records the shared
		// picture, the building name and the full, uncut message.
		waitFor("the Facebook post", () -> ShadowLog.getLogsForTag("Facebook").size() == 2);
		assertEquals("dialog stream.publish: Bundle[{picture=http://api.example/img/b/1/640x480.png, name=Thames Light Gallery, message="
				+ text + "}]", ShadowLog.getLogsForTag("Facebook").get(1).msg);
	}

	@Test
	public void aPhotoTakenForTheCommentIsUploadedAfterIt() throws Exception {
		// A content provider is registered under the MediaStore authority so the camera output
		// location can be created in the test.
		Robolectric.setupContentProvider(PhotosTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		NewCommentActivity add = add("The roof lights at noon.");
		tap(add, R.string.btn_add_photo);
		Intent camera = nextStarted(add);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A real JPEG is written at the path the camera intent asked for, standing in for the
		// photo the camera would save.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		tap(add, R.string.btn_send);
		waitFor("the list again", () -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals(CommentsActivity.class.getName(), nextStarted(add).getComponent().getClassName());
		assertEquals(4, ReplacementServer.commentCount(1));
		// The comment is posted and the photo is added to the building's media.
		assertEquals(3, ReplacementServer.mediaCount(1));
	}

	@Test
	public void aCommentSentAsTheScreenIsTakenBackOpensNothingLater() {
		CommentsActivity comments = comments(true);
		tap(comments, R.string.btn_add_comment);
		ActivityController<NewCommentActivity> add = Robolectric.buildActivity(NewCommentActivity.class, nextStarted(comments)).setup();
		((EditText) add.get().findViewById(R.id.new_comment_body)).setText("Lovely roof.");
		// The flag from notified is read after the screen is gone, as the sign that the send was
		// answered.
		boolean[] answered = notified(CommentURI.CONTENT_URI);
		synchronized (ReplacementServer.class) { // the answer is slow to come
			// The send and the destroy both happen while the server's answer is held, so the
			// answer arrives to a destroyed screen.
			tap(add.get(), R.string.btn_send);
			add.pause().stop().destroy(); // Home, and the system takes the screen back
		}
		waitFor("the answer", () -> answered[0]);
		assertEquals(4, ReplacementServer.commentCount(1));
		// The comment was stored, yet the destroyed screen opens no comments list when the answer
		// comes.
		assertEquals(null, nextStarted(add.get()));
	}

	@Test
	public void aRefusedCommentSaysSoAndOpensNothingLater() {
		NewCommentActivity add = add("Lovely roof.");
		// Resetting the server drops the logged-in session, so the send is refused.
		ReplacementServer.reset(); // the server forgot the session
		tap(add, R.string.btn_send);
		waitFor("the error", () -> add.getString(R.string.exc_general_server).equals(alertMessage()));
		// Dismissing the error finishes the new-comment screen rather than leaving it open to
		// retry.
		latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(Duration.ZERO);
		assertTrue(add.isFinishing());
		assertEquals(3, ReplacementServer.commentCount(1));

		ProfileTest.tapRow(profile, R.id.building_profile_comments_count); // the comments, once
		CommentsActivity again = shown((CommentsActivity) follow(profile));
		assertEquals("Comments(3)", text(again, R.id.actionbar_header));
		idle(Duration.ofSeconds(1));
		// The comments open only from the profile tap; after a further second of idling no other
		// screen has been started from them.
		assertEquals(null, nextStarted(again));
	}
}
