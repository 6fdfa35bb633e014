/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK (sign-in and
 * sharing through Facebook), which no registry serves here. Only the members the app calls.
 * Nothing leaves the machine: authorize makes up an access token, request("me") answers a user
 * derived from it, and dialog reports a post as done. Listeners are called later on the main
 * thread, as after the SDK's own dialogs.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	private static final String TAG = "Facebook";

	private final String mAppId;
	private String mAccessToken = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Callbacks of authorize and dialog.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Signs in at once with a made-up access token and reports it (access_token, expires_in) to
	 * the listener.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		mAccessToken = "fbstub-" + UUID.randomUUID().toString();
		Log.d(TAG, "authorize app " + mAppId + ": token " + mAccessToken);
		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * authorize starts no activity, so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Answers "me" with the signed-in user (id, name, email derived from the access token); any
	 * other path, or no sign-in, gets an error object, which Util.parseJson turns into a
	 * FacebookError.
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		// Where the SDK fetches the path from the Graph API over HTTP, the answer here is built
		// locally.
		try {
			JSONObject json = new JSONObject();
			if ("me".equals(graphPath) && mAccessToken != null) {
				String id = getUserId();
				json.put("id", id);
				json.put("name", "Facebook User " + id);
				json.put("email", "fbuser" + id + "@example.com");
			} else {
				JSONObject error = new JSONObject();
				error.put("type", "OAuthException");
				error.put("message", mAccessToken == null ? "An active access token must be used" : "Unknown path " + graphPath);
				json.put("error", error);
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reports the dialog as done: for "stream.publish" with a made-up post_id.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		Log.d(TAG, "dialog " + action + ": " + parameters);
		final Bundle values = new Bundle();
		// The SDK shows the dialog in a web view and reports what the user did; here every dialog
		// completes, and none is cancelled or fails.
		if ("stream.publish".equals(action)) {
			values.putString("post_id", getUserId() + "_" + Math.abs(UUID.randomUUID().getLeastSignificantBits()));
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * A numeric user id, the same for the same access token.
	 */
	private String getUserId() {
		return String.valueOf(mAccessToken == null ? 0 : Math.abs((long) mAccessToken.hashCode()));
	}
}
