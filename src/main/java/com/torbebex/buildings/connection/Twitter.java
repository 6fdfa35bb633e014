/*
 * Posts one Twitter status in two calls: authenticate fetches and stores a request token with its
 * client, and twitt later trades the browser callback's verifier for access and posts. isMyTwitt
 * recognises that callback intent. The pending client and token are the state the two calls share,
 * and twitt uses them up.
 */
package com.torbebex.buildings.connection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Process-wide singleton that posts a status through Twitter's OAuth flow: authenticate gets a
 * request token and opens its authorization page in the browser, the browser returns to the
 * callback URL, and twitt exchanges the returned verifier for an access token and posts. The
 * twitter4j endpoints come from twitter4j's own configuration (twitter4j.* system properties or
 * twitter4j.properties). Network work runs in AsyncTasks, off the UI thread.
 */
public class Twitter {

	private final static String TAG = Twitter.class.getSimpleName();
	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static Twitter instance = null;

	/**
	 * The client and request token of the last authenticate, both null until it got a token.
	 * Only touched on the UI thread.
	 */
	private twitter4j.Twitter mTwitter = null;
	private twitter4j.auth.RequestToken mRequestToken = null;

	private Twitter() {
	}

	public synchronized static Twitter getInstance() {
		if (instance == null) {
			instance = new Twitter();
		}
		return instance;
	}

	/**
	 * Gets a request token for the given consumer and opens its authorization URL in the browser,
	 * which returns to callbackUrl with the oauth_verifier. A failure is only logged.
	 */
	public void authenticate(final Activity activity, final String consumerKey, final String consumerSecret, final String callbackUrl) {
		// Must be started on the UI thread, because onPostExecute writes the pending fields there.
		new AsyncTask<Void, Void, twitter4j.auth.RequestToken>() {
			// A new client each time, since twitter4j accepts the consumer only once per client.
			private twitter4j.Twitter twitter = new TwitterFactory().getInstance();

			@Override
			protected twitter4j.auth.RequestToken doInBackground(Void... params) {
				try {
					twitter.setOAuthConsumer(consumerKey, consumerSecret);
					// The callback URL travels with the token request, so the authorization page
					// returns to it.
					return twitter.getOAuthRequestToken(callbackUrl);
				} catch (TwitterException e) {
					Log.e(TAG, "Could not get a request token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(twitter4j.auth.RequestToken requestToken) {
				// On failure the earlier pending client and token, if any, stay in place.
				if (requestToken == null)
					return;
				mTwitter = twitter;
				mRequestToken = requestToken;
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
			}
		}.execute();
	}

	/**
	 * @return true if the intent's data URI is the given callback URL (with any query)
	 */
	public boolean isMyTwitt(Intent intent, String callbackUrl) {
		if (intent == null || intent.getData() == null)
			return false;
		// A prefix test: the callback URL followed by a query matches, and so does any longer text
		// that starts with it.
		return intent.getData().toString().startsWith(callbackUrl);
	}

	/**
	 * Exchanges the callback's oauth_verifier for an access token and posts text as a status. The
	 * request token serves one exchange only, so it is dropped here. A failure is only logged.
	 */
	public void twitt(Intent intent, final String text) {
		final twitter4j.Twitter twitter = mTwitter;
		final twitter4j.auth.RequestToken requestToken = mRequestToken;
		// getData is read here without a null check; isMyTwitt is the method that performs that
		// check.
		final String verifier = intent.getData().getQueryParameter("oauth_verifier");
		// Cleared before the checks, so even a callback without a verifier uses up the pending
		// token, and a new authenticate is needed.
		mRequestToken = null;
		if (twitter == null || requestToken == null || verifier == null) {
			Log.e(TAG, "No pending authorization for this callback");
			return;
		}
		// Final locals let the background task finish even if a later authenticate replaces the
		// fields.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// twitter4j keeps the access token in the client, and that token authorizes
					// updateStatus on the next line.
					twitter.getOAuthAccessToken(requestToken, verifier);
					twitter.updateStatus(text);
					Log.d(TAG, "Status posted");
				} catch (TwitterException e) {
					Log.e(TAG, "Could not post the status", e);
				}
				return null;
			}
		}.execute();
	}
}
