/*
 * Signs a user in either with typed credentials or with a Facebook access token, and reports
 * success to its caller with RESULT_OK. Every attempt goes through doAuthorize, which inserts the
 * credentials into the authentication content provider and registers a one-shot ContentObserver.
 * When that observer fires, onAuthenticationResult asks AuthenticationManager whether the login
 * succeeded, then either saves the credentials to shared preferences and finishes, or shows the
 * errors. Failures from the service arrive through handleError, because the activity attaches
 * itself to the RestfulServiceHelper listener. The isRunning flag, set in onResume and cleared in
 * onPause, keeps error dialogs from appearing while the activity is not in the foreground.
 */
package com.torbebex.buildings.activity.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.RegisterManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.storage.AuthenticationURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements ErrorHandlingInterface{
	// Declaration of fields
	private static final String TAG = LoginActivity.class.getSimpleName();
	private EditText etUsername, etPassword;
	private TextView tvUserNameSubText,tvPasswordSubText;
	/**
	 * Hold the last manual credentials; onAuthenticationResult chooses between saving these and
	 * saving the Facebook token by whether both are non-empty, which is why the Facebook path
	 * resets them to null.
	 */
	private String username = null;
	private String password = null;
	/**
	 * True only between onResume and onPause; the error dialogs in onAuthenticationResult and
	 * handleError are skipped while it is false.
	 */
	private boolean isRunning = false;
	public static final int REQUEST_REGISTER = 1;
	private ProgressDialog loginDialog;
	/**
	 * The observer of the attempt in progress, kept so onDestroy can unregister it if onChange
	 * never ran.
	 */
	private ContentObserver observer;
	/**
	 * Created anew on each Facebook click; onActivityResult forwards non-register results to it,
	 * and onAuthenticationResult reads its token on the Facebook path.
	 */
	private Facebook facebook;
	/**
	 * Preferences file holding the saved username, password or Facebook token, read back in
	 * onCreate when the activity is reopened with an error.
	 */
	public static final String PREFS_NAME = "TorbeBexPrefs";
	private JSONObject req;

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Intent extra keys: the mere presence of PARAM_HEADER switches to the buildings header, and
	 * PARAM_ERROR makes onCreate show the current authentication errors and refill the fields.
	 */
	public static final String PARAM_HEADER = "header";
	public static final String PARAM_ERROR = "error";
	
	/**
	 * Initialize the user interface for login activity.
	 * 
	 * @param savedInstanceState saved state if the activity is restarted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Set the error handler
		RestfulServiceHelper.getInstance().getListener().attach(this);
		// Bind to the service
		RestfulServiceHelper.getInstance().bindToService(this);
		// Get the username and password edit text
		etUsername = (EditText) findViewById(R.id.login_username);
		etPassword = (EditText) findViewById(R.id.login_password);
		// Check if the intent extra has a header extra. If it has then show header if not show buildings action logo.
		if(getIntent().hasExtra(PARAM_HEADER)){
			// Only the presence of the extra is checked, so any value works; LogoutPreference
			// passes it when opening login from settings.
			findViewById(R.id.login_header_buildings).setVisibility(View.VISIBLE);
			findViewById(R.id.login_header_action).setVisibility(View.GONE);
		}else{
			findViewById(R.id.login_header_buildings).setVisibility(View.GONE);
			findViewById(R.id.login_header_action).setVisibility(View.VISIBLE);
		}




		// Set the failure to login label
		tvUserNameSubText = (TextView) findViewById(R.id.login_username_error);
		tvPasswordSubText = (TextView) findViewById(R.id.login_password_error);
		// if the current Authentication has errors, get errors if there are any and display to user
		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey(PARAM_ERROR)){
			// show any errors if theres any
			showErrors();
			// get the stored user credentials to display back
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Missing keys fall back to empty strings, so the fields come back blank when nothing
			// was stored and the user can otherwise retry without retyping.
			etUsername.setText(settings.getString(Authentication.AUTH_PARAMS.USERNAME.getName(), ""));
			etPassword.setText(settings.getString(Authentication.AUTH_PARAMS.PASSWORD.getName(), ""));
		}
	}
	/**
	 * Handles when user clicks on the login button
	 */
	public void onLoginClick(View v){
		// get username and password entered
		username =  etUsername.getText().toString();
		password =  etPassword.getText().toString();
		// Hide the fields
		tvUserNameSubText.setVisibility(View.GONE);
		tvPasswordSubText.setVisibility(View.GONE);
		// If user did not enter username or password tell user
		if(username.length()==0){
			tvUserNameSubText.setText(R.string.lbl_login_empty_username);
			tvUserNameSubText.setTextColor(getResources().getColor(R.color.orange_text));
			tvUserNameSubText.setVisibility(View.VISIBLE);
		}		
		// The two checks are independent, so an empty username and an empty password show both
		// labels at once; a value of only spaces has length above zero and passes.
		if(password.length()==0){
			tvPasswordSubText.setText(R.string.lbl_login_empty_password);
			tvPasswordSubText.setTextColor(getResources().getColor(R.color.orange_text));
			tvPasswordSubText.setVisibility(View.VISIBLE);
		}
		// If there is a valid username and password, login user
		if(username.length()>0 && password.length()>0){
			// hide all the errors
			tvUserNameSubText.setVisibility(View.GONE);
			tvPasswordSubText.setVisibility(View.GONE);
			// Login the user.
			doAuthorize(username, password, null);
		}
	}
	/** 
	 * Goes and authorizes user with username and password or facebook.
	 * 
	 * @param username username to authorize.
	 * @param password password to authorize
	 * @param facebookId facebook access token if user is to be authorized with facebook
	 */
	private void doAuthorize(String username, String password, String facebookId){
		// Show a progress dialog with appropriate message
		showProgressDialog();
		// create a new content values to authorize with
		ContentValues values = new ContentValues();
		// Check if null for username, password or facebook id
		if(username!=null && password!=null){
			// username and password passed so put in the values to authorize with
			values.put(Authentication.AUTH_PARAMS.USERNAME.getName(), username);
			// Username and password take precedence: the Facebook id is used only when one of them
			// is null, and with all three null an empty ContentValues is inserted.
			values.put(Authentication.AUTH_PARAMS.PASSWORD.getName(), password);
			// The remember flag is sent only with manual credentials, never with a Facebook token.
			values.put("auth_remember", 1);
		}else if(facebookId!=null){
			// if facebook access token is present, add to values to authorize.
			values.put(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName(), facebookId);
		}
		// Insert the values to trigger the authorization process.
		getContentResolver().insert(AuthenticationURI.CONTENT_URI, values);
		// create an observer to observe when the content has updated detailing success of the authentication.
		observer = new ContentObserver(new Handler()) {
			// The Handler binds to the calling thread's looper, so onChange runs there;
			// unregistering first means later changes on the URI cannot run the result logic a
			// second time.
			@Override
			public void onChange(boolean selfChange) {
				Log.d(TAG, "content observed");
				// The authentication model has been updated so data observed by content observer
				// unregister from the observer objects
				getContentResolver().unregisterContentObserver(this);
				// go handle the login result
				onAuthenticationResult();
				// Hide progress dialog
				loginDialog.dismiss();
			}
		};
		// register observer to observe the particular updates from authentication uri.
		getContentResolver().registerContentObserver(AuthenticationURI.AUTHENTICATE_URI, false, observer);
	}

	/**
	 * Checks the user's current authentication status after a login attempt.
	 */
	private void onAuthenticationResult(){
		// Hide the error labels for login username and password
		tvUserNameSubText.setVisibility(View.GONE);
		// Labels are hidden first so a stale empty-field message does not remain beside the
		// result.
		tvPasswordSubText.setVisibility(View.GONE);
		// If logged in then save credentials to preferences and close the login screen.
		if(AuthenticationManager.getInstance().isLoggedIn()){
			// Save credentials to preferences to preserve information when app closes
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Save username and password if this was a manual login
			if(username!=null && username.length()>0 && password!=null && password.length()>0){
				editor.putString(Authentication.AUTH_PARAMS.USERNAME.getName(), username);
				editor.putString(Authentication.AUTH_PARAMS.PASSWORD.getName(), password);
			}else{
				// wasn't a manual login. Must be facebook login in which case save access token
				editor.putString(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName(), facebook.getAccessToken());
			}
			editor.commit();
			// RESULT_OK tells the starting activity that the user is now logged in.
			setResult(RESULT_OK);
			finish();
		}
		else if(isRunning){
			// A failed attempt shows its errors only while the activity is in the foreground;
			// otherwise no message is shown.
			showErrors();
		}
	}
	/**
	 * helper method to show user errors for authentication error.
	 */
	private void showErrors(){
		// Get the current authentication object
		Authentication auth = AuthenticationManager.getInstance().getAuthentication();
		// Uses the errors string of the current Authentication as it stands; a null or empty
		// string falls back to the generic message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// show the errors if there are any, otherwise a generic message.
		if(auth.getErrors()!=null && auth.getErrors().length()>0){
			builder.setMessage(auth.getErrors());
		}
		else{
			builder.setMessage("An unexpected error occured. Please try again later.");
		}
		// Build the alert dialog box
		builder.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Unlike showErrorDialog, this only closes the dialog and leaves the login screen
				// open for another try.
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shows a non-cancelable progress dialog while logging in.
	 */
	private void showProgressDialog(){
		// show loading icon
		loginDialog = new ProgressDialog(this);
		loginDialog.setIndeterminate(true);
		loginDialog.setMessage(getString(R.string.lbl_login_loading));
		// Non-cancelable, so it stays until onChange or handleError dismisses it.
		loginDialog.setCancelable(false);
		
		loginDialog.show();
	}
	/**
	 * Transfer control over to register user
	 * @param v register view
	 */
	public void onRegisterClick(View v){
		// go to the register activity
		startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
	}

	/**
	 * Handle on facebook clicked in login page
	 */
	public void onFacebookLoginClick(View v){
		Log.e("hoho", APP_ID);
		// forget a failed manual attempt, so that the Facebook token is what gets saved
		username = null;
		password = null;
		// the following is for facebook
		facebook = new Facebook(APP_ID);
		// The outcome comes back through onActivityResult, which forwards it to authorizeCallback
		// and from there to one of the listener methods below.
		facebook.authorize(LoginActivity.this, new String[] { "publish_stream", "offline_access","read_stream","email" },
				new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				Log.e(TAG, ".onComplete");
				try {
					Log.e(TAG, "Values are not null");
					// Requesting the user's own profile checks that the token works before it is
					// sent on; a failure throws into the catches below.
					String json = facebook.request("me");
					//Request to make sure that everything is ok
					JSONObject object = Util.parseJson(json);
					object.optString("id");
					
					Map<String,String> map = new HashMap<String,String>();
					map.put("access_token", facebook.getAccessToken());
					req = new JSONObject(map);
					//Log in to the app and update details
					doAuthorize(null, null, facebook.getAccessToken());

				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Every failure ends in showErrorDialog, which also closes the login screen
					// once confirmed.
					showErrorDialog(e.getLocalizedMessage());
				} catch (IOException e) {
					e.printStackTrace();
					showErrorDialog(e.getLocalizedMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorDialog(e.getLocalizedMessage());
				} catch (FacebookError e) {
					e.printStackTrace();
					showErrorDialog(e.getLocalizedMessage());
				}

			}

			public void onFacebookError(FacebookError error) {
				Log.e(TAG, ".onFacebookError");
				error.printStackTrace();
				showErrorDialog(getString(R.string.lbl_register_error)+" " +error.getLocalizedMessage());
			}

			public void onError(DialogError e) {
				Log.e(TAG, ".onError");
				e.printStackTrace();
				showErrorDialog(getString(R.string.lbl_register_error)+" " +e.getLocalizedMessage());
			}

			public void onCancel() {
				// Cancelling leaves the screen as it is, with no message.
				Log.e(TAG, ".onCancel");
			}
		});
	}

	/**
	 * Shows a non-cancelable message whose OK button also finishes the activity without setting a
	 * result, so the caller receives RESULT_CANCELED.
	 */
	public void showErrorDialog(String error){
		// show the error dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Gets the result from started activity for result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// check if is back from registration
		if (requestCode == REQUEST_REGISTER) {
			// if registration is successful then log in to buildings with credentials; Back from the
			// register screen returns no data, whatever an earlier registration left
			if(resultCode == RESULT_OK && RegisterManager.getInstance().getRegistration()!=null && RegisterManager.getInstance().isRegistrationSuccesfull()){
				// get username and password and login into buildings
				username = data.getExtras().getString(Authentication.AUTH_PARAMS.USERNAME.getName());
				// Extras are read only after RESULT_OK and a successful registration in
				// RegisterManager, so a plain back press never reaches these lines.
				password = data.getExtras().getString(Authentication.AUTH_PARAMS.PASSWORD.getName());
				doAuthorize(username, password, null);
			}
		} else if (facebook != null){
			// Any other request code is taken to be the Facebook authorization returning,
			// forwarded only once a Facebook object exists.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}

	}
	/**
	 * Initiate unbinding of service.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, ".onDestroy");
		// Releases the binding made in onCreate.
		RestfulServiceHelper.getInstance().unbindService(this);
		// an attempt ended by the error dialog leaves its observer registered
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
		}
		super.onDestroy();
	}
	
	@Override
	public void handleError(Throwable e) {
		e.printStackTrace();
		//dismiss the progress
		if(loginDialog!=null){
			// The progress dialog is closed even while paused, so a failed attempt never leaves it
			// on screen.
			if(loginDialog.isShowing()){
				loginDialog.dismiss();
			}
		}
		if(isRunning){
			// check the cause of the exception driver.
			if(e instanceof ConnectionException || e instanceof SocketException || e instanceof ServerException){
				showErrorDialog("There are connection issues. Please try again later");
			}else
			if(e.getCause()!=null && e.getCause().getMessage()!=null){
				// show the error dialog
				showErrorDialog(e.getCause().getMessage());
			}
			else if(e.getMessage()!=null){
				// show the exception dialog
				showErrorDialog(e.getMessage());
			}else{
				showErrorDialog("An error occured. Please try again later");
			}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		//for the google analytics
		AnalyticsTrackerManager.getInstance().trackPageView("/Login");
		// Marks the activity as foreground for the error dialogs and attaches it to the listener
		// again on every resume.
		isRunning = true;
		RestfulServiceHelper.getInstance().getListener().attach(this);
	}
	@Override
	protected void onPause() {
		// From here on, errors still dismiss the progress dialog but show no message.
		isRunning = false;
		super.onPause();
	}
}
