/*
 * Hub screen that themes itself from the ThemeIndex extra and opens the entries, feed and page
 * screens. Every screen it starts gets the same index, so that screen keeps the theme. Page
 * buttons build a JSON address from the theme and the button's tag.
 */
package com.torbebex.buildings.activity.waf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbebex.buildings.R;

/**
 * The WAF or INSIDE festival hub (ThemeIndex 0 or 1): one button each for the entries, the
 * feed and the information pages.
 */
public class WAFINSIDEActivity extends Activity {

	private static final String PAGES_URL = "http://torbebex.com/";

	/**
	 * Stays 0 when the extra is absent. Values other than 0 and 1 keep the default theme but still
	 * get the index-1 texts, since the texts only test for 0.
	 */
	private int mThemeTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("ThemeIndex")){
			mThemeTag = getIntent().getIntExtra("ThemeIndex", 0);
		}
		// Must run before setContentView, as in the other WAF/INSIDE screens.
		switch (mThemeTag) {
		case 0:
			setTheme(R.style.Theme_WAF);
			break;
		case 1:
			setTheme(R.style.Theme_INSIDE);
			break;
		}

		setContentView(R.layout.waf_inside_home);

		((TextView)findViewById(R.id.waf_inside_header_title)).setText(mThemeTag == 0 ? R.string.hub_title_waf : R.string.hub_title_inside);
		((TextView)findViewById(R.id.waf_inside_slogan)).setText(mThemeTag == 0 ? R.string.hub_slogan_waf : R.string.hub_slogan_inside);
	}

	public void onEntriesClick(View v) {
		Intent i = new Intent(this, WAFINSIDEEntriesActivity.class);
		// Passes the index on so the next screen keeps the same theme.
		i.putExtra("ThemeIndex", mThemeTag);
		startActivity(i);
	}

	public void onFeedClick(View v) {
		Intent i = new Intent(this, WAFINSIDETweetActivity.class);
		i.putExtra("ThemeIndex", mThemeTag);
		startActivity(i);
	}

	/**
	 * The button's tag names the page (judges, schedule, speakers, sponsors, hotels) and its text
	 * is the screen title.
	 */
	public void onPageClick(View v) {
		Intent i = new Intent(this, WAFINSIDEWebActivity.class);
		// For example, ThemeIndex 1 and a tag of "schedule" give PAGES_URL +
		// "inside/schedule.json"; any index other than 0 picks "inside".
		i.putExtra(WAFINSIDEWebActivity.URL_TAG, PAGES_URL + (mThemeTag == 0 ? "waf" : "inside") + "/" + v.getTag() + ".json");
		i.putExtra(WAFINSIDEWebActivity.TITLE_TAG, ((Button) v).getText().toString());
		i.putExtra("ThemeIndex", mThemeTag);
		startActivity(i);
	}
}
