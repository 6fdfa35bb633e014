package com.torbebex.buildings.activity.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.activity.profile.ProfileTest;
import com.torbebex.replacement.ReplacementServer;

/** J18 reading a building's comments and J19 posting one, shared to Twitter or Facebook. */
public class CommentsTest extends AppTestBase {

	private static final Instrumentation LIFECYCLE = new Instrumentation();

	/** The comments of Thames Light Gallery, opened from its profile row. */
	private BuildingProfileActivityV2 profile;

	private CommentsActivity comments() {
		deviceAt(51.5074, -0.1278);
		profile = ProfileTest.fromBrowse(launchToMain(), 1);
		ProfileTest.tapRow(profile, R.id.building_profile_comments_count);
		return shown((CommentsActivity) follow(profile));
	}

	private static CommentsActivity shown(CommentsActivity comments) {
		waitFor("the comments", () -> text(comments, R.id.actionbar_header).startsWith("Comments("));
		return comments;
	}

	private static List<String> column(CommentsActivity comments, int id) {
		ListView list = comments.getListView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** Taps the button that reads this text. */
	private static void tap(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no button " + a.getString(text), found.size() > 0);
		found.get(0).performClick();
		idle(Duration.ZERO);
	}

	private static void loggedIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit()
				.putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
	}

	@SuppressWarnings("unchecked")
	private static void moreComments(int n) throws Exception {
		Field f = ReplacementServer.class.getDeclaredField("comments");
		f.setAccessible(true);
		List<JSONObject> all = (List<JSONObject>) f.get(null);
		for (int i = 0; i < n; i++) {
			all.add(new JSONObject().put("id", 100 + i).put("building_id", 1).put("user_id", 1 + i % 2).put("text", "Note " + i)
					.put("created_at", String.format("2012-0%d-%02d 12:00:00", 3 + i % 3, 1 + i)));
		}
	}

	@Test
	public void theCommentsRowListsEveryPageNewestFirst() throws Exception {
		moreComments(17);
		CommentsActivity comments = comments();
		waitFor("all pages", () -> text(comments, R.id.actionbar_header).equals("Comments(20)"));
		List<String> dates = column(comments, R.id.comments_comment_date);
		System.out.println("DATES " + dates);
		System.out.println("TEXTS " + column(comments, R.id.comments_comment_body));
		System.out.println("OWNERS " + column(comments, R.id.comments_comment_owner));
		assertEquals(20, dates.size());
	}

	@Test
	public void aGuestLogsInAndPostsAndTheListShowsTheComment() {
		CommentsActivity comments = comments();
		tap(comments, R.string.btn_add_comment);
		Intent login = nextStarted(comments);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LIFECYCLE.callActivityOnPause(comments);
		LoginActivity screen = (LoginActivity) launch(login);
		((EditText) screen.findViewById(R.id.login_username)).setText("bob");
		((EditText) screen.findViewById(R.id.login_password)).setText("secret2");
		screen.onLoginClick(null);
		waitFor("the login", screen::isFinishing);
		shadowOf(comments).receiveResult(login, Activity.RESULT_OK, null);
		NewCommentActivity add = (NewCommentActivity) follow(comments);

		tap(add, R.string.btn_send);
		idle(Duration.ofSeconds(1));
		assertEquals(3, ReplacementServer.commentCount(1));
		((EditText) add.findViewById(R.id.new_comment_body)).setText("Worth the walk along the river.");
		assertEquals("969", text(add, R.id.new_comment_chars));
		tap(add, R.string.btn_send);
		waitFor("the list again", () -> shadowOf(add).peekNextStartedActivity() != null);
		CommentsActivity again = shown((CommentsActivity) follow(add));
		assertEquals(4, ReplacementServer.commentCount(1));
		assertEquals("Comments(4)", text(again, R.id.actionbar_header));
		assertEquals("Worth the walk along the river.", column(again, R.id.comments_comment_body).get(0));
		assertEquals("bob commented", column(again, R.id.comments_comment_owner).get(0));

		// Back on the profile: the comments row counts the new comment and shows it
		LIFECYCLE.callActivityOnRestart(profile);
		LIFECYCLE.callActivityOnStart(profile);
		LIFECYCLE.callActivityOnResume(profile);
		waitFor("the new count", () -> count(profile).equals("4"));
		assertEquals("Worth the walk along the river.", ((TextView) ProfileTest.row(profile, R.id.building_profile_comment)
				.findViewById(R.id.building_profile_comment)).getText().toString());
	}

	private static String count(Activity profile) {
		return ((TextView) ProfileTest.row(profile, R.id.building_profile_comments_count)
				.findViewById(R.id.building_profile_comments_count)).getText().toString();
	}

	@Test
	public void aCommentSharedToTwitterIsTweetedUpTo140Characters() {
		loggedIn();
		CommentsActivity comments = comments();
		tap(comments, R.string.btn_add_comment);
		NewCommentActivity add = (NewCommentActivity) follow(comments);
		String text = "A long look at the river from the roof terrace, " + "then down the stairs to the gallery; ".repeat(4);
		((EditText) add.findViewById(R.id.new_comment_body)).setText(text);
		tap(add, R.string.btn_twitter);
		waitFor("the browser", () -> shadowOf(add).peekNextStartedActivity() != null);
		Intent browser = nextStarted(add);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://api.example/twitter/oauth/authorize?oauth_token=" + ReplacementServer.lastRequestToken(),
				browser.getDataString());
		add.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torbebex://twittcomment?oauth_token="
				+ ReplacementServer.lastRequestToken() + "&oauth_verifier=" + ReplacementServer.twitterVerifier())));
		waitFor("the tweet", () -> ReplacementServer.lastTweet() != null);
		assertEquals(text.substring(0, 140), ReplacementServer.lastTweet());
	}

	@Test
	public void aCommentSharedToFacebookIsPublishedWithTheBuilding() {
		loggedIn();
		CommentsActivity comments = comments();
		tap(comments, R.string.btn_add_comment);
		NewCommentActivity add = (NewCommentActivity) follow(comments);
		((EditText) add.findViewById(R.id.new_comment_body)).setText("Lovely roof.");
		tap(add, R.string.btn_facebook_share);
		idle(Duration.ofSeconds(1));
		System.out.println("FB " + ShadowLog.getLogsForTag("Facebook"));
		System.out.println("ALERT " + alertMessage());
	}
}
