/*
 * Shows a splash screen for two seconds, then sends the user to a first-run screen, an automatic
 * login or the login flow. onCreate sets up the database and binds to the REST service helper. The
 * delayed runnable and onServiceStarted meet through the isAuthNeeded and isServiceStarted flags,
 * so doAuthorise runs whether the delay ends before or after the service reports it has started.
 * doAuthorise inserts saved credentials through the content resolver and waits on a
 * ContentObserver. onAuthenticationResult then opens MainActivity or starts LoginActivity, and the
 * results of later requests arrive in onActivityResult.
 */
package com.torbebex.buildings.activity.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.ServiceStarter;
import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.storage.AuthenticationURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.InternetConnection;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.net.SocketException;

public class SplashActivity extends Activity implements ErrorHandlingInterface, ServiceStarter
{
	/**
	 * Request code for every activity started for a result here; onActivityResult acts only on
	 * this code.
	 */
	public static final int REQUEST_LOGIN = 1;
	/**
	 * Delay in milliseconds before the runnable decides where to go (2000 ms is 2 seconds).
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	private ProgressDialog loginDialog;
	private SharedPreferences firstRunPrefs;
	/**
	 * Set when the delay ends before the service has started, so that onServiceStarted runs
	 * doAuthorise later instead.
	 */
	private boolean isAuthNeeded;
	/**
	 * Set by onServiceStarted and cleared in onDestroy; the delayed runnable reads it to decide
	 * whether doAuthorise can run at once.
	 */
	private boolean isServiceStarted;
	/**
	 * Kept so the observer can be unregistered, both in onAuthenticationResult and in onDestroy.
	 */
	private ContentObserver observer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lock orientation
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		AnalyticsTrackerManager.getInstance().startSession(getApplicationContext());
		// Tells SettingsActivity that the analytics session has already been started.
		SettingsActivity.isTrackerStarted = true;

		if (Build.VERSION.SDK_INT > 9) {
			// permitAll turns off StrictMode thread checks, so disk or network work on the main
			// thread is not flagged on API levels above 9.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		isAuthNeeded = false;
		isServiceStarted = false;
		try
		{
			// On failure a non-cancelable dialog is shown whose button finishes the activity, but
			// onCreate still goes on to set the layout and schedule the routing.
			DBConnector.initialize(this);
		}
		catch (DBException exc)
		{
			Log.e(getClass().getName(), exc.getMessage(), exc);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(exc.getLocalizedMessage())
					.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							SplashActivity.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		setContentView(R.layout.splash);

		//Check for application`s first run
		firstRunPreferences();

        // Attaching routes service errors to handleError; passing this as the starter leads to the
        // onServiceStarted callback.
        RestfulServiceHelper.getInstance().getListener().attach(this);
        RestfulServiceHelper.getInstance().bindToService(this, this);
		/* After the splash delay, show the first run screen
		* or start the authorisation.*/
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// getFirstRun defaults to true when the key is absent, so a fresh install sees
				// FirstRunActivity; setRunned stores false first, so the next launch skips it.
				if (getFirstRun())
				{
					setRunned();
					startActivity(new Intent(SplashActivity.this, FirstRunActivity.class));
					finish();
				}
				else if (InternetConnection.IsAvailable(SplashActivity.this))
				{
					if (isServiceStarted) {
						doAuthorise();
					} else {
						isAuthNeeded = true;
					}
				}
				else
				{
					// With no connection the popup's OK button finishes the activity, so the
					// launch ends here.
					showNoInternetPopup();
				}
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

	/**
	 * No Internet Connection - Alert Dialog
	 */
	private void showNoInternetPopup()
	{
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView message = new TextView(this);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setText(res.getString(R.string.nointernet));
		message.setPadding(10, 10, 10, 10);
		builder.setView(message);
		builder.setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				SplashActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void doAuthorise()
	{
		// A stored username and password pair takes precedence over a Facebook id. With neither
		// stored, MainActivity is started for a REQUEST_LOGIN result.
		SharedPreferences settings = getSharedPreferences("TorbeBexPrefs", MODE_PRIVATE);
		String username = settings.getString(Authentication.AUTH_PARAMS.USERNAME.getName(), null);
		String password = settings.getString(Authentication.AUTH_PARAMS.PASSWORD.getName(), null);
		String facebook = settings.getString(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName(), null);
		if (username != null && password != null)
		{
			showProgressDialog();
			ContentValues values = new ContentValues();
			values.put(Authentication.AUTH_PARAMS.USERNAME.getName(), username);
			values.put(Authentication.AUTH_PARAMS.PASSWORD.getName(), password);
			// The remember flag is sent only on the username and password path, not with a
			// Facebook id.
			values.put("auth_remember", 1);
			getContentResolver().insert(AuthenticationURI.CONTENT_URI, values);
			// The Handler created here on the main thread makes onChange run on that thread, where
			// it can dismiss the progress dialog.
			observer = new ContentObserver(new Handler())
			{
				@Override
				public void onChange(boolean selfChange)
				{
					loginDialog.dismiss();
					onAuthenticationResult();
				}
			};
			// With notifyForDescendants false, only a change to exactly AUTHENTICATE_URI triggers
			// the observer.
			getContentResolver().registerContentObserver(AuthenticationURI.AUTHENTICATE_URI, false, observer);
		}
		else if (facebook != null)
		{
			showProgressDialog();
			ContentValues values = new ContentValues();
			values.put(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName(), facebook);
			getContentResolver().insert(AuthenticationURI.CONTENT_URI, values);
			observer = new ContentObserver(new Handler())
			{
				@Override
				public void onChange(boolean selfChange)
				{
					loginDialog.dismiss();
					onAuthenticationResult();
				}
			};
			getContentResolver().registerContentObserver(AuthenticationURI.AUTHENTICATE_URI, false, observer);
		}
		else
		{
			startActivityForResult(new Intent(this, MainActivity.class), REQUEST_LOGIN);
		}
	}

	private void onAuthenticationResult()
	{
		// Unregistering first stops a later change notification from running the routing a second
		// time.
		getContentResolver().unregisterContentObserver(observer);
		if (AuthenticationManager.getInstance().isLoggedIn())
		{
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		else
		{
			Intent i = new Intent(SplashActivity.this, LoginActivity.class);
			// Error extra 1 is passed only on this path, that is, after the sign-in with saved
			// credentials has not left the manager logged in.
			i.putExtra("error", 1);
			startActivityForResult(i, REQUEST_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(getClass().getSimpleName(), ".onActivityResult");
		// RESULT_OK opens MainActivity and RESULT_CANCELED closes the splash; any other result
		// code leaves the splash open with nothing further done.
		if (requestCode == REQUEST_LOGIN)
		{
			if (resultCode == RESULT_OK)
			{
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				finish();
			}
		}
	}

	/**
	 * Create a Progress Dialog and show it
	 */

	public void showProgressDialog()
	{
		// Each call creates a new dialog and replaces the field; the observers, handleError and
		// onDestroy dismiss whichever dialog the field holds.
		loginDialog = new ProgressDialog(this);
		loginDialog.setIndeterminate(true);
		loginDialog.setMessage(getString(R.string.lbl_login_loading));
		loginDialog.setCancelable(false);
		loginDialog.show();
	}

	@Override
	public void handleError(Throwable exc)
	{
		Log.d("SplashActivity", "this is error in the SplashActivity");
		// Dismiss the progress dialog if it's displayed
		if (loginDialog != null && loginDialog.isShowing())
		{
			loginDialog.dismiss();
		}
		exc.printStackTrace();
		// handle connection exception
		if (exc instanceof ConnectionException || exc instanceof SocketException || exc instanceof ServerException)
		{
			createAlertDialog("There are connection issues. Please try again later");
		}
		// something went wrong and we don't know what to do with this
		else
		{
			if (exc.getCause() != null && exc.getCause().getMessage() != null)
			{
				createAlertDialog(exc.getCause().getMessage());
			}
			else if (exc.getMessage() != null)
			{
				createAlertDialog(exc.getMessage());
			}
			else
			{
				createAlertDialog("An error occured. Please try again later");
			}
		}
	}

	/*
	 * Here we will disconnect from the service
	 * class.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d("SplashActivity", ".onDestroy");
		// Unbinds, clears the started flag, unregisters any observer and dismisses a showing
		// dialog, all before super.onDestroy.
		RestfulServiceHelper.getInstance().unbindService(this);
		isServiceStarted = false;
		if (observer != null)
		{
			getContentResolver().unregisterContentObserver(observer);
		}
		if (loginDialog != null && loginDialog.isShowing())
		{
			loginDialog.dismiss();
		}
		super.onDestroy();
	}

	public void firstRunPreferences()
	{
		firstRunPrefs = getSharedPreferences("firstRunPrefs", MODE_PRIVATE);
	}

	public boolean getFirstRun()
	{
		return firstRunPrefs.getBoolean("firstRun", true);
	}

	public void setRunned()
	{
		SharedPreferences.Editor ed = firstRunPrefs.edit();
		ed.putBoolean("firstRun", false);
		// commit writes synchronously, so the flag is saved before FirstRunActivity starts.
		ed.commit();
	}

	/*
	 * Create an error popup
	 */
	private void createAlertDialog(String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, and its OK button finishes the splash, ending the launch
		// on any reported error.
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(text)
				.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						SplashActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsTrackerManager.getInstance().trackPageView("/SplashScreen");
		// Attaches again every time the screen resumes, in addition to the attach in onCreate.
		RestfulServiceHelper.getInstance().getListener().attach(this);
	}

	/**
	 * Back presses are ignored, so the splash cannot be closed while routing is pending.
	 */
	@Override
	public void onBackPressed()
	{
		// Deny user to close application
	}

	@Override
	public void onServiceStarted() {
		isServiceStarted = true;
		// Runs a deferred authorisation only if the delay has already flagged one, and clears the
		// flag so it is not repeated.
		if (isAuthNeeded) {
			doAuthorise();
			isAuthNeeded = false;
		}

	}
}
