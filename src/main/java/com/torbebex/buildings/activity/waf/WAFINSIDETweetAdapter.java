/*
 * Draws the tweet objects that the tweet screen builds into list rows, each showing the tweet text
 * with clickable links and its date. It keeps the list in its own field and overrides `getCount`
 * and `getItem`, so a null list shows as zero rows.
 */
package com.torbebex.buildings.activity.waf;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbebex.buildings.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WAFINSIDETweetAdapter extends ArrayAdapter<JSONObject> {

	private ArrayList<JSONObject> tweets;
	private Context context;
	
	public WAFINSIDETweetAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> tweets) {
        // The superclass gets no data; every row read goes through the `tweets` field.
        super(context, textViewResourceId);
        this.tweets = tweets;
        this.context = context;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		 // Recycled rows are reused, and only missing ones are inflated.
		 if (v == null) {
	           v = View.inflate(context, R.layout.tweets_list_item, null);
	        }

		 try {
			TextView tweetTet = (TextView)v.findViewById(R.id.tweet_text);
			// The text goes through `Html.fromHtml`, and `LinkMovementMethod` makes any links in
			// it clickable.
			tweetTet.setText(Html.fromHtml(tweets.get(position).getString("tweet")));
			tweetTet.setMovementMethod(LinkMovementMethod.getInstance());
			
			((TextView)v.findViewById(R.id.tweet_date)).setText("Posted on "+tweets.get(position).getString("tweetDate"));
			
		} catch (JSONException e) {
			// A missing key leaves the row's text views as they were, which on a recycled row is
			// the earlier tweet.
			e.printStackTrace();
		}
		return v;
	}

	@Override
	public int getCount() {
		return tweets == null ? 0 : tweets.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return tweets == null ? null:tweets.get(position);
	}
}
