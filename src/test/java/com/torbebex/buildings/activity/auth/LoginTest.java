/*
 * Robolectric tests of the login screen reached from the Favourites tab, checking the credentials
 * stored in TorbeBexPrefs, the dialogs shown and the result code handed back. loginFromFavourites
 * builds the collection tab under MainActivity, keeps its controller and the login request, and
 * opens the login screen; the tests then log in and deliver the result themselves. The static
 * helpers serverDown, ok, tap and logIn are also used by the other auth tests.
 */
package com.torbebex.buildings.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.CollectionTabActivity;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.replacement.ReplacementServer;

public class LoginTest extends AppTestBase {

	private ActivityController<CollectionTabActivity> tab;
	private ListActivity favourites;
	private Intent loginIntent;

	/** The server cannot be reached (until the end of the test). */
	public static void serverDown() throws Exception {
		// serverUp after each test starts it again.
		ReplacementServer.stop();
	}

	/** Taps the dialog's OK. */
	public static void ok() {
		// The dialog's OK is its neutral button.
		latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(Duration.ZERO);
	}

	@After
	public void serverUp() throws Exception {
		ReplacementServer.start();
	}

	/** Taps the button that reads this text. */
	public static void tap(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text containing the string, ignoring case, so only a
		// Button whose whole text equals it is tapped.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(text))) {
				v.performClick();
				idle(Duration.ZERO);
				return;
			}
		}
		throw new AssertionError("no button " + a.getString(text));
	}

	/** Types the name and password, taps Log in and waits for the screen to close or to say why not. */
	public static void logIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		tap(login, R.string.btn_login);
		// Done once the screen is finishing or the latest alert is no longer the progress dialog,
		// whether an error alert or none at all.
		waitFor("the login answer", () -> login.isFinishing() || !(latestAlert() instanceof ProgressDialog));
	}

	/** A guest opens the favourites tab, which asks for a login (and pauses behind it). */
	private LoginActivity loginFromFavourites() {
		MainActivity main = launchToMain();
		// The tab's content intent is taken from the collection tab spec so the activity starts as
		// the tab host would start it.
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("collection")).getContentAsIntent();
		tab = Robolectric.buildActivity(CollectionTabActivity.class, content);
		// With MainActivity as parent, the tab's login request is recorded on main, which is where
		// nextStarted looks for it.
		shadowOf(tab.get()).setParent(main);
		favourites = tab.setup().get();
		loginIntent = nextStarted(main);
		// The tab is paused behind the login screen and resumed by the test that delivers the
		// result.
		tab.pause();
		return (LoginActivity) launch(loginIntent);
	}

	private static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("TorbeBexPrefs", 0);
	}

	@Test
	public void loginFromFavouritesStoresTheUserAndTheListAnswersForHer() {
		LoginActivity login = loginFromFavourites();
		logIn(login, "alice", "secret1");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("alice", prefs(login).getString("auth_user", null));
		assertEquals("secret1", prefs(login).getString("auth_pass", null));
		shadowOf(favourites).receiveResult(loginIntent, Activity.RESULT_OK, null);
		// Resuming after the result makes the tab fetch the list, which holds building 5 alone.
		tab.resume();
		// the favourites request carries alice's session
		waitFor("alice's favourites", () -> favourites.getListAdapter() != null && favourites.getListAdapter().getCount() == 1);
		assertEquals(5, favourites.getListAdapter().getItemId(0));
	}

	@Test
	public void emptyFieldsWrongPasswordAndNoServerKeepTheUserOut() throws Exception {
		LoginActivity login = loginFromFavourites();
		logIn(login, "", "");
		assertEquals(login.getString(R.string.lbl_login_empty_username), text(login, R.id.login_username_error));
		assertEquals(login.getString(R.string.lbl_login_empty_password), text(login, R.id.login_password_error));
		// Empty fields are caught on the screen itself, with no alert shown.
		assertEquals(null, latestAlert());

		logIn(login, "alice", "secret2");
		assertEquals("Incorrect username or password", alertMessage());
		ok();
		// A wrong password leaves the screen open and stores no user.
		assertFalse(login.isFinishing());
		assertEquals(null, prefs(login).getString("auth_user", null));

		serverDown();
		logIn(login, "alice", "secret1");
		assertEquals("There are connection issues. Please try again later", alertMessage());
		ok();
		// With the server stopped, dismissing the error closes the screen with RESULT_CANCELED.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	public void facebookLoginAfterAFailedAttemptStoresTheToken() {
		LoginActivity login = loginFromFavourites();
		logIn(login, "bob", "wrong");
		ok();
		tap(login, R.string.btn_facebook);
		waitFor("the Facebook login", () -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The social login stores a token with the fbstub- prefix but no user name.
		assertTrue(prefs(login).getString("facebook_access_token", "").startsWith("fbstub-"));
		assertEquals(null, prefs(login).getString("auth_user", null));
	}
}
