/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: a failure of a
 * Facebook dialog, given to DialogListener.onError. The stand-in Facebook never reports one.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	/**
	 * The SDK's constructor also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
