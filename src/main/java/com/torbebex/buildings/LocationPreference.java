/*
 * Shows a coordinate text, supplied ready-made by the caller, in a custom widget at the right of a
 * preference row. setValue stores the text and asks for a rebind, and onBindView copies it into
 * the widget's TextView.
 */
package com.torbebex.buildings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A preference that shows a coordinate with its suffix at its right side. The text is only shown:
 * it is never stored under the preference's key, where SettingsActivity keeps the number alone
 * for the lists to parse.
 */
public class LocationPreference extends Preference {
	private String value;

	public LocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_widget_locationpreference);
	}

	/**
	 * Shows the text as given (the caller adds the lat/lon suffix).
	 */
	public void setValue(String value) {
		this.value = value;
		// notifyChanged makes the list bind this row again, and onBindView then shows the new
		// text.
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView widget = (TextView) view.findViewById(R.id.locationpreference_widget);
		widget.setText(value);
	}
}
