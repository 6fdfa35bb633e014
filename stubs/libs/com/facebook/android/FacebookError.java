/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK: an error
 * reported by Facebook (thrown by Util.parseJson for an error answer).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
