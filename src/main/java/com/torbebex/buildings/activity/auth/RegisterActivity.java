/*
 * Runs the sign-up screen: it reads five text fields, checks their lengths locally and shows a
 * message under each field that fails. When every field passes, it inserts the values through the
 * ContentResolver at RegisterURI and registers a ContentObserver on the same URI. On the first
 * change notification it reads the outcome from the RegisterManager singleton. On success it
 * returns the credentials to the caller through setResult; on failure it maps the server error
 * codes onto the same inline labels. Errors reported through the RestfulServiceHelper listener
 * arrive in handleError, which replaces the progress dialog with an alert that closes the screen.
 */
package com.torbebex.buildings.activity.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.RegisterManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.model.Register;
import com.torbebex.buildings.storage.RegisterURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.net.SocketException;
import java.util.HashMap;

/**
 * {@code Activity} class which displays the Sign Up page and is used for editing
 * the data which will be send to create the new account.
 */
public class RegisterActivity extends Activity implements ErrorHandlingInterface {
    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Snapshot of the inputs taken on each click; onRegisterResult puts username and password into
     * the result intent, so they must still hold the values that were submitted.
     */
    private String username, password, email, firstName, lastName;
    private EditText etUsername, etPassword, etEmail, etFirstName, etLastName;
    private TextView tvUsernameError, tvPasswordError, tvEmailError, tvFirstNameError, tvLastNameError;

    private ProgressDialog registerDialog;
    /**
     * Kept as a field so onDestroy can unregister it if the screen closes before any change
     * notification arrives.
     */
    private ContentObserver observer;

    /**
     * Attaches this activity as the error handler and binds the shared service before the views
     * are looked up; onDestroy undoes the binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // Register as error handler
        RestfulServiceHelper.getInstance().getListener().attach(this);

        // Bind to the service
        RestfulServiceHelper.getInstance().bindToService(this);
        // gets components
        etUsername = (EditText) findViewById(R.id.register_username);
        etPassword = (EditText) findViewById(R.id.register_password);
        etEmail = (EditText) findViewById(R.id.register_email);
        etFirstName = (EditText) findViewById(R.id.register_first_name);
        etLastName = (EditText) findViewById(R.id.register_last_name);

        tvUsernameError = (TextView) findViewById(R.id.register_username_error);
        tvPasswordError = (TextView) findViewById(R.id.register_password_error);
        tvEmailError = (TextView) findViewById(R.id.register_email_error);
        tvFirstNameError = (TextView) findViewById(R.id.register_first_name_error);
        tvLastNameError = (TextView) findViewById(R.id.register_last_name_error);
    }

    /**
     * Called when user click the 'Create button'
     * Validates the input, then shows a loading dialog and inserts the values to start the registration
     *
     * @param v a {@link View} object.
     */
    public void onRegisterClick(View v) {
        // Read once per click, so the checks below and the values sent to the insert always come
        // from the same snapshot.
        username = etUsername.getText().toString();
        password = etPassword.getText().toString();
        email = etEmail.getText().toString();
        firstName = etFirstName.getText().toString();
        lastName = etLastName.getText().toString();
        String errorMessage;
        // Stays true only if no check clears it; every check runs on its own, so all failing
        // fields are shown together, not just the first.
        boolean register = true;

        // Clears labels left over from an earlier attempt, whether local or from the server,
        // before the fields are checked again.
        tvUsernameError.setVisibility(View.GONE);
        tvPasswordError.setVisibility(View.GONE);
        tvEmailError.setVisibility(View.GONE);
        tvFirstNameError.setVisibility(View.GONE);
        tvLastNameError.setVisibility(View.GONE);

        // An empty field gets its own message; otherwise the length must lie in 3..32 inclusive,
        // e.g. "ab" (2) shows the length message formatted with 3 and 32, while "abc" passes.
        if (username.length() == 0) {
            tvUsernameError.setText(R.string.lbl_login_empty_username);
            tvUsernameError.setTextColor(getResources().getColor(R.color.orange_text));
            tvUsernameError.setVisibility(View.VISIBLE);
            register = false;
        } else if (username.length() < 3 || username.length() > 32) {
            errorMessage = String.format(getString(R.string.lbl_register_error_length), 3, 32);
            tvUsernameError.setText(errorMessage);
            tvUsernameError.setTextColor(getResources().getColor(R.color.orange_text));
            tvUsernameError.setVisibility(View.VISIBLE);
            register = false;
        }

        if (password.length() == 0) {
            tvPasswordError.setText(R.string.lbl_login_empty_password);
            tvPasswordError.setTextColor(getResources().getColor(R.color.orange_text));
            tvPasswordError.setVisibility(View.VISIBLE);
            register = false;
        } else if (password.length() < 5 || password.length() > 42) {
            errorMessage = String.format(getString(R.string.lbl_register_error_length), 5, 42);
            tvPasswordError.setText(errorMessage);
            tvPasswordError.setTextColor(getResources().getColor(R.color.orange_text));
            tvPasswordError.setVisibility(View.VISIBLE);
            register = false;
        }

        // Email is checked only for emptiness here, with no length or format rule in this method.
        if (email.length() == 0) {
            tvEmailError.setText(R.string.lbl_login_empty_email);
            tvEmailError.setTextColor(getResources().getColor(R.color.orange_text));
            tvEmailError.setVisibility(View.VISIBLE);
            register = false;
        }

        if (firstName.length() == 0) {
            tvFirstNameError.setText(R.string.lbl_login_empty_first_name);
            tvFirstNameError.setTextColor(getResources().getColor(R.color.orange_text));
            tvFirstNameError.setVisibility(View.VISIBLE);
            register = false;
        } else if (firstName.length() < 2 || firstName.length() > 100) {
            errorMessage = String.format(getString(R.string.lbl_register_error_length), 2, 100);
            tvFirstNameError.setText(errorMessage);
            tvFirstNameError.setTextColor(getResources().getColor(R.color.orange_text));
            tvFirstNameError.setVisibility(View.VISIBLE);
            register = false;
        }

        if (lastName.length() == 0) {
            tvLastNameError.setText(R.string.lbl_login_empty_last_name);
            tvLastNameError.setTextColor(getResources().getColor(R.color.orange_text));
            tvLastNameError.setVisibility(View.VISIBLE);
            register = false;
        } else if (lastName.length() < 2 || lastName.length() > 100) {
            errorMessage = String.format(getString(R.string.lbl_register_error_length), 2, 100);
            tvLastNameError.setText(errorMessage);
            tvLastNameError.setTextColor(getResources().getColor(R.color.orange_text));
            tvLastNameError.setVisibility(View.VISIBLE);
            register = false;
        }

        if (register) {
            tvUsernameError.setVisibility(View.GONE);
            tvPasswordError.setVisibility(View.GONE);
            tvEmailError.setVisibility(View.GONE);
            tvFirstNameError.setVisibility(View.GONE);
            tvLastNameError.setVisibility(View.GONE);

            // Carries the five inputs under reg_ keys as the payload of the insert below.
            ContentValues values = new ContentValues();

            values.put("reg_username", username);
            values.put("reg_password", password);
            values.put("reg_email", email);
            values.put("reg_first_name", firstName);
            values.put("reg_last_name", lastName);

            // Start register here
            showProgressDialog();
            getContentResolver().insert(RegisterURI.CONTENT_URI, values);
            // The Handler is created on the thread running the click handler, so onChange is
            // delivered there and onRegisterResult can update the views.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    Log.d(TAG, "content observed");
                    // Unregisters itself before handling the change, so only the first
                    // notification leads to onRegisterResult and later ones are ignored.
                    getContentResolver().unregisterContentObserver(this);
                    onRegisterResult();
                }
            };
            // notifyForDescendants is false, so only changes reported for exactly this URI trigger
            // the observer, not those for child URIs.
            getContentResolver().registerContentObserver(RegisterURI.CONTENT_URI, false, observer);
        }
    }

    /**
     * Reads the outcome from the RegisterManager singleton, not from the notification, which
     * carries no data of its own.
     */
    private void onRegisterResult() {
        tvUsernameError.setVisibility(View.GONE);
        tvPasswordError.setVisibility(View.GONE);
        tvEmailError.setVisibility(View.GONE);
        tvFirstNameError.setVisibility(View.GONE);
        tvLastNameError.setVisibility(View.GONE);

        if (RegisterManager.getInstance().isRegistrationSuccesfull()) {
            if (registerDialog != null && registerDialog.isShowing()) {
                registerDialog.dismiss();
            }
            // The credentials go back under the Authentication parameter names, so the activity
            // that started this screen receives the account just created.
            Intent resultIntent = new Intent();
            resultIntent.putExtra(Authentication.AUTH_PARAMS.USERNAME.getName(), username);
            resultIntent.putExtra(Authentication.AUTH_PARAMS.PASSWORD.getName(), password);
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        } else {
            if (registerDialog != null && registerDialog.isShowing()) {
                registerDialog.dismiss();
            }

            // Error codes are keyed by Register parameter names; each field whose key is present
            // gets its translated message, and fields without a key stay hidden.
            HashMap<String, String> errors = RegisterManager.getInstance().getRegistration().getErrors();
            if (errors.containsKey(Register.REGISTER_PARAMS.USERNAME.getName())) {
                tvUsernameError.setText(getErrorMessage(errors.get(Register.REGISTER_PARAMS.USERNAME.getName())));
                tvUsernameError.setTextColor(getResources().getColor(R.color.orange_text));
                tvUsernameError.setVisibility(View.VISIBLE);
            }
            if (errors.containsKey(Register.REGISTER_PARAMS.PASSWORD.getName())) {
                tvPasswordError.setText(getErrorMessage(errors.get(Register.REGISTER_PARAMS.PASSWORD.getName())));
                tvPasswordError.setTextColor(getResources().getColor(R.color.orange_text));
                tvPasswordError.setVisibility(View.VISIBLE);
            }
            if (errors.containsKey(Register.REGISTER_PARAMS.E_MAIL.getName())) {
                tvEmailError.setText(getErrorMessage(errors.get(Register.REGISTER_PARAMS.E_MAIL.getName())));
                tvEmailError.setTextColor(getResources().getColor(R.color.orange_text));
                tvEmailError.setVisibility(View.VISIBLE);
            }
            if (errors.containsKey(Register.REGISTER_PARAMS.FIRST_NAME.getName())) {
                tvFirstNameError.setText(getErrorMessage(errors.get(Register.REGISTER_PARAMS.FIRST_NAME.getName())));
                tvFirstNameError.setTextColor(getResources().getColor(R.color.orange_text));
                tvFirstNameError.setVisibility(View.VISIBLE);
            }
            if (errors.containsKey(Register.REGISTER_PARAMS.LAST_NAME.getName())) {
                tvLastNameError.setText(getErrorMessage(errors.get(Register.REGISTER_PARAMS.LAST_NAME.getName())));
                tvLastNameError.setTextColor(getResources().getColor(R.color.orange_text));
                tvLastNameError.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Stored in registerDialog so that onRegisterResult and handleError can dismiss it; each call
     * creates a new dialog.
     */
    public void showProgressDialog() {
        registerDialog = new ProgressDialog(this);
        registerDialog.setIndeterminate(true);
        registerDialog.setMessage(getString(R.string.lbl_register_load));
        registerDialog.setCancelable(false);
        registerDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the service and removes the observer if it is still set, so no notification
        // reaches an activity that has been destroyed.
        Log.d(TAG, ".onDestroy");
        // Unbind service connection
        RestfulServiceHelper.getInstance().unbindService(this);
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }

        super.onDestroy();
    }

    @Override
    public void handleError(Throwable e) {
        // The progress dialog is dismissed first so it never stays behind the error alert.
        Log.d(TAG, "this is in the RegisterActivity");
        if (registerDialog != null && registerDialog.isShowing()) {
            registerDialog.dismiss();
        }
        e.printStackTrace();
        // Connection-type exceptions get one fixed text. Otherwise the cause's message wins over
        // the exception's own: a wrapper whose cause says "x" shows "x" even if the wrapper has a
        // message of its own. The generic text is used only when neither has a message.
        if (e instanceof ConnectionException || e instanceof SocketException || e instanceof ServerException) {
            createAlertDialog("There are connection issues. Please try again later");
        } else if (e.getCause() != null && e.getCause().getMessage() != null) {
            createAlertDialog(e.getCause().getMessage());
        } else if (e.getMessage() != null) {
            createAlertDialog(e.getMessage());
        } else {
            createAlertDialog("An error occured. Please try again later");
        }
    }

    /**
     * Turns three known server codes into localized strings; any other code is returned unchanged
     * and shown as it is.
     */
    private String getErrorMessage(String message) {
        if (message.equals("email_available")) {
            message = getString(R.string.lbl_register_error_email_av);
        } else if (message.equals("username_available")) {
            message = getString(R.string.lbl_register_error_username_av);
        } else if (message.equals("email")) {
            message = getString(R.string.lbl_register_error_email);
        }

        return message;
    }

    /**
     * The alert cannot be cancelled, and its only button dismisses it and finishes the activity,
     * so every error reported here closes the registration screen.
     */
    private void createAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(R.string.exc_error)
                .setMessage(message).setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Re-attaches the error handler each time the screen resumes and records a page view for
     * analytics.
     */
    @Override
    public void onResume() {
        super.onResume();
        // track page view
        AnalyticsTrackerManager.getInstance().trackPageView("/Register");
        // Register as error handler
        RestfulServiceHelper.getInstance().getListener().attach(this);
    }

    /**
     * Called when user click 'Terms' button
     * Opens the terms page in the browser
     *
     * @param v a {@link View} object.
     */
    public void onTermsClick(View v) {
        // Opens the terms page with ACTION_VIEW, so whichever app handles the link shows it while
        // this screen stays on the back stack.
        Log.e("register","onclick");
        Uri uri = Uri.parse("http://portal.example/pages/terms");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
