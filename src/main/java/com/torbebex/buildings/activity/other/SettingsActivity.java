/*
 * Shows the app's settings screen and keeps the latitude and longitude preferences in step with
 * either the device's location or coordinates entered by hand. onCreate loads the preference
 * layout, attaches to the REST helper, and picks a mode from the automatic-location checkbox.
 * findYourLocation registers one LocationUpdateListener with the GPS and network providers behind
 * a cancellable progress dialog. pickYourLocation installs click handlers that open a three-digit
 * picker dialog. The checkbox listener and the manual dialogs both write the shared preferences
 * and raise the per-list change flags through setLocationChanged, while handleError shows helper
 * errors and closes the screen once they are acknowledged.
 */
package com.torbebex.buildings.activity.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbebex.buildings.LocationPreference;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LogoutPreference;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.NumberPicker;

/**
 * Preference activity that displays the application settings, including the
 * location (automatic or picked by hand), feedback and error reporting.
 **/

public class SettingsActivity extends PreferenceActivity implements
		ErrorHandlingInterface  {

public static boolean isTrackerStarted = false;
	
	/**
	 * Built in findYourLocation and read again by the progress dialog's cancel handler to choose
	 * the best enabled provider for the fallback location.
	 */
	private Criteria			criteria;
	private LocationManager		locationManager;
	private LocationUpdateListener	locationListener;
	private ProgressDialog		locationDialog;
	/**
	 * The digit pickers of the coordinate dialog that is currently open. They are reassigned every
	 * time a dialog opens, and that dialog's OK handler reads them to build the value as picker1,
	 * picker2, ".", picker3.
	 */
	private NumberPicker		picker1				= null;
	private NumberPicker		picker2				= null;
	private NumberPicker		picker3				= null;
	/**
	 * Set to 1 when the latitude dialog opens and to 2 for longitude; onPoleClicked uses it to
	 * choose which pair of hemisphere labels to toggle.
	 */
	private int					coordinateChosen;
	private AlertDialog			alertDialog;
	/**
	 * Hemisphere label inside the open dialog. The OK handlers compare its text with "South" or
	 * "West" to decide whether to prefix a minus sign.
	 */
	private TextView			coordinatePole;
	private LocationPreference	latPref;
	private LocationPreference	lonPref;
	private CheckBoxPreference	automaticLocationPref;
	public final static String	ANALYTICS_WEB_PROPERTY_ID = "UA-XXXXXXX-X";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls below, because those preferences exist only
		// after the XML has been inflated.
		addPreferencesFromResource(R.xml.settings);
		this.getListView().setBackgroundColor(Color.WHITE);
		// Registers this activity as an error handler and binds to the service. onResume attaches
		// again and onDestroy unbinds.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);
		
	    latPref = (LocationPreference) this.findPreference("pref_key_latitude");
	    lonPref = (LocationPreference) this.findPreference("pref_key_longitude");
        automaticLocationPref = (CheckBoxPreference)this.findPreference( "pref_key_auto_location" );
        locationListener = new LocationUpdateListener();
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// The saved checkbox state picks the starting mode. In automatic mode the coordinate click
		// listeners are cleared, so the fields can't be edited by hand while the location is
		// fetched.
		if( automaticLocationPref.isChecked() ) {
	        latPref.setOnPreferenceClickListener(null);
	        lonPref.setOnPreferenceClickListener(null);
		    findYourLocation();
		} else {
		    pickYourLocation();
		}
        
		automaticLocationPref.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                // newValue is the checkbox's new state as a Boolean. Returning true at the end
                // lets the preference store it.
                if( (Boolean)newValue ) {
                    latPref.setOnPreferenceClickListener(null);
                    lonPref.setOnPreferenceClickListener(null);
                    findYourLocation();
                } else {
                    pickYourLocation();
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    // Rewrites latitude and longitude with their current stored values, or "0.0"
                    // when a key is absent, so both keys exist once manual mode starts.
                    editor.putString("pref_key_latitude",
                            settings.getString("pref_key_latitude", "0.0" ));
                    editor.putString("pref_key_longitude",
                            settings.getString("pref_key_longitude", "0.0" ));
                    editor.commit();
                }
                
                // Whichever way the box was toggled, the change flags are raised so each list
                // reloads with the new location.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor editor = settings.edit();
                setLocationChanged(editor);
                editor.commit();
                return true;
            }
		});         
		   
		PreferenceManager.getDefaultSharedPreferences(this);
		   
		// Opens an email composer addressed to the feedback address, with the app name and version
		// in the subject and a device signature in the body.
		Preference feedback = findPreference("pref_key_feedback");
		feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Stays "<Unknown>" if the package lookup fails, so the subject and body can still
				// be built.
				String versionName = "<Unknown>";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(
							getApplication().getPackageName(),
							PackageManager.GET_META_DATA);
					versionName = pInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				String appNameWithVersion = getString(R.string.app_name) + ' '
						+ versionName;
				String subject = getString(R.string.feedback_title) + ' '
						+ appNameWithVersion;
				// The body starts with blank lines and a "--" separator, so the user writes above
				// a signature naming the app version, manufacturer, model, device code name and
				// Android release.
				String body = "\n\n--\n"
						+ appNameWithVersion + " on ";
				body += Build.MANUFACTURER + ' ' + Build.MODEL + '('
						+ Build.DEVICE + ')' + ' ' + "Android "
						+ Build.VERSION.RELEASE;

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle email.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getString(R.string.feedback_email) });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);
				// createChooser always shows the app picker, titled with the subject.
				startActivity(Intent.createChooser(emailIntent, subject));
				return true;
			}
		});

		// Same flow as feedback, but the subject and recipient come from the error-report string
		// resources.
		Preference errorReport = findPreference("pref_key_error");
		errorReport.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String versionName = "<Unknown>";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(
							getApplication().getPackageName(),
							PackageManager.GET_META_DATA);
					versionName = pInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				String appNameWithVersion = getString(R.string.app_name) + ' '
						+ versionName;
				String subject = getString(R.string.submit_error_title) + ' '
						+ appNameWithVersion;
				String body = "\n\n--\n"
						+ appNameWithVersion + " on ";
				body += Build.MANUFACTURER + ' ' + Build.MODEL + '('
						+ Build.DEVICE + ')' + ' ' + "Android "
						+ Build.VERSION.RELEASE;

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getString(R.string.submit_error_email) });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(emailIntent, subject));
				return true;
			}
		});
	}
	
    /**
     * Builds a dialog that can't be cancelled. Its single button dismisses it and finishes the
     * activity, so after an error the user can only leave the settings screen.
     */
    private void createAlertDialog(final String errorBody) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(errorBody).setNeutralButton(R.string.exc_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        SettingsActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called through ErrorHandlingInterface. The location progress dialog is dismissed first so it
     * isn't left beneath the error dialog.
     */
    @Override
    public void handleError(Throwable error) {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        error.printStackTrace();
        createAlertDialog(error.getLocalizedMessage());
    }
    
    /**
     * Attaches to the helper's listener again whenever the screen returns, and refreshes the
     * logout preference's label.
     */
    public void onResume() {
        super.onResume();
        RestfulServiceHelper.getInstance().getListener().attach(this);
        LogoutPreference logoutPref = (LogoutPreference) findPreference("pref_key_logout");
        logoutPref.setLabel();
    }
    
    /**
     * Unbinds from the service and removes the listener registered by findYourLocation, so no
     * location updates reach a destroyed activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        RestfulServiceHelper.getInstance().unbindService(this);
        locationManager.removeUpdates(locationListener);
    }
    
    /**
     * Toggles the hemisphere label of the open dialog. For latitude, "South" becomes "North" and
     * any other text becomes "South"; for longitude, "West" becomes "East" and any other text
     * becomes "West". So a fresh latitude dialog showing "North" switches to "South" on the first
     * click.
     */
    public void onPoleClicked(View v) {
        // 1 = latitude dialog, otherwise longitude dialog
        if (coordinateChosen == 1) {
            if (coordinatePole.getText().toString().equals("South")) {
                coordinatePole.setText("North");
            } else {
                coordinatePole.setText("South");
            }
        } else {
            if (coordinatePole.getText().toString().equals("West")) {
                coordinatePole.setText("East");
            } else {
                coordinatePole.setText("West");
            }
        }
    }

    /**
     * Switches to manual mode. It shows the stored values with their suffixes and makes each
     * coordinate preference open an entry dialog when clicked.
     */
    private void pickYourLocation() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        // A stored "51.5" is shown as "51.5" followed by the latitude suffix resource; a missing
        // key shows "0.0".
        latPref.setValue(settings.getString("pref_key_latitude", "0.0")
                + getResources().getString(R.string.location_lat_suffix));
        lonPref.setValue(settings.getString("pref_key_longitude", "0.0")
                + getResources().getString(R.string.location_lon_suffix));
        latPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                coordinateChosen = 1;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.input_location_dialog,
                        (ViewGroup) findViewById(R.id.coordinate_picker_layout));
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setView(layout);
                builder.setTitle("Please enter coordinates");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The digits are joined as strings. For example, pickers 4, 5 and 3 with
                        // the pole set to South give "-45.3", and 0, 7 and 2 give "07.2".
                        String lat = String.valueOf(picker1.value) + String.valueOf(picker2.value) + "."
                                + String.valueOf(picker3.value);
                        if (coordinatePole.getText().toString().equals("South")) {
                            lat = "-" + lat;
                        }
                        latPref.setValue(lat + getResources().getString(R.string.location_lat_suffix));
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pref_key_latitude", lat);
                        // The coordinate and the change flags go into one editor, so a single
                        // commit saves them together.
                        setLocationChanged(editor);
                        editor.commit();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog builds its content view when it is first shown, so the view lookups
                // below come after show().
                alertDialog = builder.create();
                alertDialog.show();
                coordinatePole = (TextView) alertDialog.findViewById(R.id.coordinate_pole);
                // Every latitude dialog starts on "North", whatever sign the stored value has.
                coordinatePole.setText("North");
                picker1 = (NumberPicker) alertDialog.findViewById(R.id.Picker1);
                picker2 = (NumberPicker) alertDialog.findViewById(R.id.Picker2);
                picker3 = (NumberPicker) alertDialog.findViewById(R.id.Picker3);
                // Only the tens-digit picker gets custom button handling, and only in the latitude
                // dialog.
                final NumberPicker picker = (NumberPicker) alertDialog.findViewById(R.id.Picker1);
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One listener serves both buttons, so it tells them apart by view ID: the
                        // increment button steps up and any other view steps down.
                        if (v.getId() == picker.getIncrement().getId()) {
                            picker.increment();
                        } else {
                            picker.decrement();
                        }
                        // When the tens digit is 9, the other two digits are pinned to 0, so the
                        // largest value that can be entered is 90.0. For any other tens digit they
                        // range from 0 to 9, so a tens digit of 8 allows up to 89.9.
                        if (picker.value == 9) {
                            picker2.setMaximum(0);
                            picker2.setMinimum(0);
                            picker2.setValue(0);
                            picker3.setMaximum(0);
                            picker3.setMinimum(0);
                            picker3.setValue(0);
                        } else {
                            picker2.setMaximum(9);
                            picker2.setMinimum(0);
                            picker3.setMaximum(9);
                            picker3.setMinimum(0);
                        }
                    }
                };

                picker.getIncrement().setOnClickListener(l);
                picker.getDecrement().setOnClickListener(l);
                return true;
            }
        });
        // Works like the latitude handler, except that it adds no range handling to the pickers
        // and its pole label starts on "West".
        lonPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A value of 2 makes onPoleClicked toggle between "West" and "East".
                coordinateChosen = 2;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.input_location_dialog,
                        (ViewGroup) findViewById(R.id.coordinate_picker_layout));
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setView(layout);
                builder.setTitle("Please enter coordinates");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String lon = String.valueOf(picker1.value) + String.valueOf(picker2.value) + "."
                                + String.valueOf(picker3.value);
                        // West gives a negative value. For example, pickers 1, 2 and 5 with the
                        // pole set to West give "-12.5".
                        if (coordinatePole.getText().toString().equals("West")) {
                            lon = "-" + lon;
                        }
                        lonPref.setValue(lon + getResources().getString(R.string.location_lon_suffix));
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pref_key_longitude", lon);
                        setLocationChanged(editor);
                        editor.commit();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                coordinatePole = (TextView) alertDialog.findViewById(R.id.coordinate_pole);
                coordinatePole.setText("West");
                picker1 = (NumberPicker) alertDialog.findViewById(R.id.Picker1);
                picker2 = (NumberPicker) alertDialog.findViewById(R.id.Picker2);
                picker3 = (NumberPicker) alertDialog.findViewById(R.id.Picker3);
                return true;
            }
        });
    }
    
    /**
     * Marks the location as changed for each list (Browse, Nearby, Favourites). Each list clears
     * only its own flag when it is next shown, so every one of them sees the change.
     */
    private void setLocationChanged(SharedPreferences.Editor editor) {
        // Only stages the three flags in the editor. Each caller commits it afterwards, together
        // with any coordinate it wrote.
        editor.putBoolean("location_pref_changed_browse", true);
        editor.putBoolean("location_pref_changed_nearby", true);
        editor.putBoolean("location_pref_changed_collection", true);
    }

    /**
     * Starts automatic mode. Updates are requested with zero minimum time and distance, so the
     * first fix from either provider is delivered as soon as it is available, and a cancellable
     * progress dialog covers the wait.
     */
    private void findYourLocation() {
        // Listen for location updates from both GPS and network providers
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        // Criteria used to pick a provider for the last known location if the wait is cancelled
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // The wait ends in one of two ways: the listener dismisses this dialog on the first fix,
        // or the user cancels and the handler below falls back to the last known location.
        locationDialog = new ProgressDialog(this);
        locationDialog.setMessage("Waiting for location");
        locationDialog.setIndeterminate(true);
        locationDialog.setCancelable(true);
        locationDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the wait stops listening and falls back to the last known location from
                // the best enabled provider. If there is no provider, or it has no fix, both
                // coordinates show 0.
                locationManager.removeUpdates(locationListener);
                String provider = locationManager.getBestProvider(criteria, true);
                LocationPreference latPref = (LocationPreference) SettingsActivity.this.findPreference("pref_key_latitude");
                LocationPreference lonPref = (LocationPreference) SettingsActivity.this.findPreference("pref_key_longitude");
                if (provider != null) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        // Concatenating the double uses Java's default text form, so a latitude of
                        // 51.5 is shown as "51.5" followed by the suffix.
                        latPref.setValue(location.getLatitude()
                                + getResources().getString(R.string.location_lat_suffix));
                        lonPref.setValue(location.getLongitude()
                                + getResources().getString(R.string.location_lon_suffix));
                    } else {
                        latPref.setValue("0" + getResources().getString(R.string.location_lat_suffix));
                        lonPref.setValue("0" + getResources().getString(R.string.location_lon_suffix));
                    }
                } else {
                    latPref.setValue("0" + getResources().getString(R.string.location_lat_suffix));
                    lonPref.setValue("0" + getResources().getString(R.string.location_lon_suffix));
                }
            }
        });
        locationDialog.show();
    }
    
    /**
     * Registered for both providers by findYourLocation. Only onLocationChanged does any work; the
     * three status callbacks are empty.
     */
    public class LocationUpdateListener implements LocationListener {

        /**
         * The first fix from either provider wins. It closes the wait dialog and shows the
         * coordinates with their suffixes.
         */
        public void onLocationChanged(Location location) {
            locationDialog.dismiss();
            latPref.setValue(location.getLatitude() + getResources().getString(R.string.location_lat_suffix));
            lonPref.setValue(location.getLongitude() + getResources().getString(R.string.location_lon_suffix));
            // Removing locationListener stops updates from both GPS and network, because the same
            // listener was registered for each.
            locationManager.removeUpdates(locationListener);
        }

        /**
         * Left empty, so disabling a provider doesn't end the wait; the user can still cancel the
         * dialog to use the fallback.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }
}
