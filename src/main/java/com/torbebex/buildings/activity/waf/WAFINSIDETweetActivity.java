/*
 * Fetches one account's timeline and shows it as a list. The path runs from `retrieveUserStatuses`
 * to `TweetAsyncTask`, whose background step calls `parseToJSON` to fill `jsonTweets`. On the UI
 * thread, `onPostExecute` then closes the dialog and calls `onResultReceived` to build the
 * adapter. `jsonTweets` is the state handed from the background step to the UI step. The
 * ThemeIndex extra picks both the style and the screen name.
 */
package com.torbebex.buildings.activity.waf;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Shows up to 50 recent statuses of one of two screen names, fetched on a background thread. The
 * loading dialog stays up until the task finishes or the screen is destroyed, which cancels the task.
 */
public class WAFINSIDETweetActivity extends ListActivity {

	private ProgressDialog tweetDialog;
	private ArrayList<JSONObject> jsonTweets;
	private int mThemeTag;
	private TweetAsyncTask tweetTask;
	
	public static final String SCREEN_NAME_WAF = "worldarchfest";
	public static final String SCREEN_NAME_INSIDE = "insidefestival";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is applied before `setContentView` so that the layout uses it.
		if(getIntent().hasExtra("ThemeIndex")){
			mThemeTag = getIntent().getIntExtra("ThemeIndex", 0);
		}
		applyTheme();

		setContentView(R.layout.waf_inside_tweets);
		tweetDialog = newTweetDialog();
		tweetDialog.setMessage(getString(R.string.lbl_list_loading));
		tweetDialog.show();

		((TextView)findViewById(R.id.waf_inside_header_title)).setText("Feed");

		if(mThemeTag == 0){
			retrieveUserStatuses(SCREEN_NAME_WAF);
		}else{
			retrieveUserStatuses(SCREEN_NAME_INSIDE);
		}
	}

	/**
	 * jsonTweets is still null if the fetch failed before parsing. The adapter then reports zero rows.
	 */
	public void onResultReceived() {
		WAFINSIDETweetAdapter adapter = new WAFINSIDETweetAdapter(WAFINSIDETweetActivity.this, R.id.tweet_text, jsonTweets);
		setListAdapter(adapter);
	}

	private void retrieveUserStatuses(String who) {
		tweetTask = new TweetAsyncTask();
		// The screen name is the task's only argument, read as `who[0]`.
		tweetTask.execute(new String[] { who });
	}

	/**
	 * Runs on the background thread and replaces jsonTweets. A JSONException stops the loop, keeping the
	 * entries added so far.
	 */
	public void parseToJSON(List<twitter4j.Status> tweets) {
		JSONObject jsonObject;
		jsonTweets = new ArrayList<JSONObject>();

		String avatar;
		try {
			if (tweets.size() > 0) {
				for (twitter4j.Status s : tweets) {
					// The avatar URL is rebuilt from the profile image's host and path as http,
					// dropping any query part.
					avatar = "http://"
							+ s.getUser().getProfileImageURL().getHost()
							+ s.getUser().getProfileImageURL().getPath();

					jsonObject = new JSONObject();
					jsonObject.put("tweet", s.getText());
					// The creation date is wrapped in a Calendar, because `StringUtils.toDateTime`
					// takes one.
					Calendar cal = Calendar.getInstance();
					cal.setTime(s.getCreatedAt());
					jsonObject.put("tweetDate", StringUtils.toDateTime(cal));
					jsonObject.put("author", s.getUser().getName());
					jsonObject.put("avatar", avatar);
					// Stores the User object itself under "userObj", not a JSON form of it.
					jsonObject.put("userObj", s.getUser());
					jsonObject.put("tweetId", s.getId());

					jsonTweets.add(jsonObject);
				}
			}
		} catch (JSONException e) {
			Log.e("JSON", "There was an error creating the JSONObject", e);
		}
	}

	@Override
	protected void onDestroy() {
		if (tweetDialog != null && tweetDialog.isShowing()) {
			tweetDialog.dismiss();
		}
		// `cancel(true)` may interrupt the background fetch; `onPostExecute` does not run for a
		// cancelled task.
		tweetTask.cancel(true);
		super.onDestroy();
	}

	private void applyTheme(){
		switch (mThemeTag) {

		case 0:
			setTheme(R.style.Theme_WAF);
			break;

		case 1:
			setTheme(R.style.Theme_INSIDE);
			break;
		}
	}

	private ProgressDialog newTweetDialog() {
		tweetDialog = new ProgressDialog(this);
		tweetDialog.setIndeterminate(true);
		tweetDialog.setCancelable(false);
		return tweetDialog;
	}

	private class TweetAsyncTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... who) {

			Paging pg;
			List<twitter4j.Status> tweets = new ArrayList<twitter4j.Status>();
			
			// The default factory builds a client from twitter4j's default configuration.
			Twitter twitterAPI = new TwitterFactory().getInstance();
			try {
				// Requests page 1 with up to 50 statuses.
				pg = new Paging(1, 50);
				tweets = twitterAPI.getUserTimeline(who[0], pg);
				parseToJSON(tweets);

			} catch (TwitterException e) {
				if (tweetDialog != null && tweetDialog.isShowing()) {
					tweetDialog.dismiss();
				}
				Log.e("Twitter", "Error logging in to Twitter");
				//this is the raw twitter error
				Log.e("Twitter", e.getMessage());
			}

			// Returns 1 whether or not the fetch succeeded, so `onPostExecute` always builds an
			// adapter, with an empty or null list on failure.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (tweetDialog != null && tweetDialog.isShowing()) {
				tweetDialog.dismiss();
			}
			onResultReceived();
			super.onPostExecute(result);
		}
	}
}
