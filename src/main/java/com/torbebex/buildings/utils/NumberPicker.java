/*
 * Builds a compound widget in code from three children. Every change of the digit, from a button
 * or from a caller, goes through setValue, which clamps it and updates the text.
 */
package com.torbebex.buildings.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks one digit with a "-" and a "+" button on either side of it. The digit stays between the
 * minimum and the maximum, 0 and 9 unless set otherwise, and value always holds the digit shown.
 */
public class NumberPicker extends LinearLayout {

	/** Ids of the buttons, so a click listener shared by both can tell them apart. */
	private static final int INCREMENT_ID = 1;
	private static final int DECREMENT_ID = 2;

	/**
	 * Public but meant to be read; setting it directly skips the clamp and leaves the text showing
	 * the old digit.
	 */
	public int value = 0;
	private int minimum = 0;
	private int maximum = 9;
	private final Button increment;
	private final Button decrement;
	private final TextView text;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		decrement = new Button(context);
		decrement.setId(DECREMENT_ID);
		decrement.setText("-");
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(24);
		increment = new Button(context);
		increment.setId(INCREMENT_ID);
		increment.setText("+");
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tells the buttons apart by object reference; the ids are not used here.
				if (v == increment) {
					increment();
				} else {
					decrement();
				}
			}
		};
		increment.setOnClickListener(listener);
		decrement.setOnClickListener(listener);
		// "-", digit, "+" from left to right, or from bottom to top in a vertical picker.
		addView(getOrientation() == VERTICAL ? increment : decrement);
		addView(text);
		addView(getOrientation() == VERTICAL ? decrement : increment);
		// Puts the starting 0 in the text view, which is empty until then.
		setValue(value);
	}

	public void increment() {
		setValue(value + 1);
	}

	public void decrement() {
		setValue(value - 1);
	}

	/**
	 * Shows the value, moved into the minimum..maximum range.
	 */
	public void setValue(int newValue) {
		// Example: with the maximum 9 and the value 9, increment asks for 10 and gets 9. If the
		// minimum exceeds the maximum, the result is always the minimum.
		value = Math.max(minimum, Math.min(maximum, newValue));
		text.setText(String.valueOf(value));
	}

	public void setMaximum(int max) {
		maximum = max;
		// Re-clamps the current digit, e.g. value 7 becomes 5 when the maximum is set to 5.
		setValue(value);
	}

	public void setMinimum(int min) {
		minimum = min;
		setValue(value);
	}

	public Button getIncrement() {
		return increment;
	}

	public Button getDecrement() {
		return decrement;
	}
}
