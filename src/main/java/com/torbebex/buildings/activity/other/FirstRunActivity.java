/*
 * Shows the first-run screen, where the user can log in, register, or skip straight to
 * MainActivity. Login and registration screens are started for a result; after a successful
 * registration the returned credentials go to doAuthorize. doAuthorize shows a progress dialog,
 * inserts the credentials into the authentication content provider, and waits on a ContentObserver
 * for AUTHENTICATE_URI. When that observer fires, onAuthenticationResult either saves the
 * credentials and opens MainActivity, or shows an error. Failures passed to handleError close the
 * progress dialog and show an alert whose OK button finishes the activity.
 */
package com.torbebex.buildings.activity.other;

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
import android.view.View;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.auth.RegisterActivity;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.RegisterManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.storage.AuthenticationURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;

public class FirstRunActivity extends Activity implements ErrorHandlingInterface {

	private static final int REQUEST_CODE_REGISTER = 2;
    private static final int REQUEST_CODE_LOGIN = 1;
    private String username;
	private String password;
	private ContentObserver observer;
	private ProgressDialog loginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.first_run_screen);
		
		// Attaches this activity to the helper's listener so failures can arrive through
		// handleError; onResume attaches it again.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);
	}

	public void onLoginClick(View v) {

		Intent i = new Intent(this, LoginActivity.class);
		// The flag is passed as the string "true", not as a boolean extra.
		i.putExtra("header", "true");
		startActivityForResult (i, REQUEST_CODE_LOGIN);
	}

	public void onRegisterClick(View v) {

		startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
	}

	public void onSkipRegisterClick(View v) {

        startActivity(new Intent(this, MainActivity.class));
        finish();
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(FirstRunActivity.this, MainActivity.class));
		        finish();
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;
		case REQUEST_CODE_REGISTER:
			// Back from the register screen returns no data, whatever an earlier registration left.
			if (resultCode == RESULT_OK && RegisterManager.getInstance().getRegistration() != null && RegisterManager.getInstance().isRegistrationSuccesfull()) {
				// Reads the credentials from the result extras under the same AUTH_PARAMS keys
				// that doAuthorize writes into the ContentValues.
				doAuthorize(data.getExtras().getString(Authentication.AUTH_PARAMS.USERNAME.getName()),
						data.getExtras().getString(Authentication.AUTH_PARAMS.PASSWORD.getName()), null);
			}
			break;
		default:
			break;
		}
	}
	
	private void doAuthorize(String username, String password, String fbId) {

		showProgressDialog();

		ContentValues values = new ContentValues();

		// If either value is null, an empty ContentValues is still inserted and the username and
		// password fields keep their earlier values.
		if (username != null && password != null) {
			values.put(Authentication.AUTH_PARAMS.USERNAME.getName(), username);
			values.put(Authentication.AUTH_PARAMS.PASSWORD.getName(), password);

			// Kept in fields so onAuthenticationResult can write them to shared preferences once
			// login succeeds.
			this.username = username;
			this.password = password;
		} 

		getContentResolver().insert(AuthenticationURI.CONTENT_URI, values);

		// The Handler is created on the calling (main) thread, so onChange runs there and may
		// touch the dialogs.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				onAuthenticationResult();
				// Dismissed after onAuthenticationResult, which may already have called finish.
				loginDialog.dismiss();
			}
		};

		// With notifyForDescendants false, only a change reported on exactly this URI triggers the
		// observer.
		getContentResolver().registerContentObserver(AuthenticationURI.AUTHENTICATE_URI, false, observer);
	}

	private void showProgressDialog() {
		loginDialog = new ProgressDialog(this);
		loginDialog.setIndeterminate(true);
		loginDialog.setMessage(getString(R.string.lbl_login_loading));
		// Not cancelable, so the dialog closes only through the observer or handleError.
		loginDialog.setCancelable(false);
		loginDialog.show();
	}

	private void onAuthenticationResult() {

		if (AuthenticationManager.getInstance().isLoggedIn()) {
			SharedPreferences settings = getSharedPreferences("TorbeBexPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Authentication.AUTH_PARAMS.USERNAME.getName(), username);
			editor.putString(Authentication.AUTH_PARAMS.PASSWORD.getName(), password);
			// commit writes synchronously, so the credentials are stored before MainActivity
			// starts.
			editor.commit();
			// Both branches unregister the observer, so a later change notification does not
			// handle the result twice.
			getContentResolver().unregisterContentObserver(observer);

			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			getContentResolver().unregisterContentObserver(observer);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
			.setTitle(R.string.exc_error)
			.setMessage(R.string.lbl_register_error)
			.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void handleError(Throwable t) {
		// The progress dialog exists only after doAuthorize has run, hence the null and isShowing
		// checks.
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
		t.printStackTrace();
		createAlertDialog(t.getLocalizedMessage());
	}
	
	public void onResume() {
		super.onResume();
		RestfulServiceHelper.getInstance().getListener().attach(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindToService in onCreate; the observer is also removed here if login never
		// finished.
		RestfulServiceHelper.getInstance().unbindService(this);
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
		}
	}

	private void createAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
		.setTitle(R.string.exc_error)
		.setMessage(message)
		.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				 FirstRunActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
