/*
 * Shows a page of HTML that arrives wrapped in JSON. onCreate applies the theme the caller chose,
 * sets up the WebView and a blocking progress dialog, then starts SimpleOBClient on the URL extra.
 * The task downloads and parses the JSON off the main thread, and onPostExecute hands the result
 * to handleResponse. handleResponse pulls result.text, wraps it in a page and loads it before the
 * dialog is hidden. Link taps go through OBWebViewClient, which either opens another instance of
 * this activity on the linked JSON or passes the link to an external viewer, and onDestroy
 * dismisses the dialog and cancels the task.
 */
package com.torbebex.buildings.activity.waf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torbebex.buildings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WAFINSIDEWebActivity extends Activity{

	private static final String TAG = WAFINSIDEWebActivity.class.getSimpleName();

	/**
	 * Intent extra keys read in onCreate and written by OBWebViewClient, so callers starting this
	 * screen must use the same strings.
	 */
	public static final String URL_TAG = "OBApiUrl";
	public static final String TITLE_TAG = "ScreenTitle";
	
	private WebView webView;
	
	private ProgressDialog loadingDialog;

	private String methodName;

	private TextView actionbarTitle;

	private SimpleOBClient obClient;
	
	//Index of the theme to apply, passed in by the caller
	private int theme = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		theme = getIntent().getIntExtra("ThemeIndex", 0);

		// Only 0 and 1 map to a style, and any other index keeps the activity's default theme;
		// setTheme runs before setContentView so the style reaches the inflated views.
		switch(theme) {
			case 0: setTheme(R.style.Theme_WAF); break;
			case 1: setTheme(R.style.Theme_INSIDE); break;
		}

		setContentView(R.layout.waf_inside_web);

		webView = (WebView) findViewById(R.id.waf_inside_web_view);
		WebSettings ws = webView.getSettings();
		// JavaScript is switched on so that scripts inside the loaded content run.
		ws.setJavaScriptEnabled(true);
		webView.setWebViewClient(new OBWebViewClient());
		
		actionbarTitle = (TextView) findViewById(R.id.waf_inside_header_title);
		actionbarTitle.setText(getIntent().getStringExtra(TITLE_TAG));
		
		// The dialog cannot be cancelled by the user, so it stays until onPostExecute, an error
		// path in the task, or onDestroy dismisses it.
		loadingDialog = newLoadingDialog();
		loadingDialog.setMessage(getString(R.string.lbl_list_loading));
		loadingDialog.show();
		
		obClient = new SimpleOBClient();
		String url = getIntent().getStringExtra(URL_TAG);
		obClient.execute(url);		
	}
	
	
	/**
	 * Opens torbebex.com links in a new screen of this activity and hands other links to the browser
	 */
	private class OBWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			
			String host = uri.getHost(); 
			
			// Only links whose host is exactly torbebex.com stay in the app; subdomains and every
			// other host fall to the else branch.
			if("torbebex.com".equals(host)) {
				int pos = url.lastIndexOf("/");
				Intent webIntent = new Intent(WAFINSIDEWebActivity.this, WAFINSIDEWebActivity.class);
				String title = getIntent().getStringExtra(TITLE_TAG);
				// Drops the last character of this screen's title for the child screen, so
				// "Buildings" becomes "Building".
				title = title.substring(0, title.length()-1);
				webIntent.putExtra(TITLE_TAG, title);
				webIntent.putExtra("ThemeIndex", theme); 
				webIntent.putExtra(URL_TAG, url.replace("button://", "http://")+".json");				
				startActivity(webIntent);				
			} else {				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(intent);
			}
			
		// Returning true stops the WebView from navigating on its own in both branches.
		return true;
		}
		
		}

	
	
	private void handleResponse(JSONObject json) {		
		// Stays "error." when json is null or has no result object, or when result lacks text,
		// because getString then throws and the catch keeps the default.
		String htmlString = "error.";		
		JSONObject resultObject = null;
		try {			
			if (json != null) {
				resultObject = json.optJSONObject("result");
			}
			if (resultObject != null) {
				htmlString = resultObject.getString("text");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
			
		//Percent-encode the content so loadData can take it
		htmlString = Uri.encode(htmlString);
		
		// Wraps the encoded body in a minimal page, which loadData receives as text/html.
		htmlString = "<html>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-16le\">" +
						"<body>" + htmlString + "</body></html>";
		webView.loadData(htmlString, "text/html", "UTF-8");
		
	}


	
	@Override
	protected void onDestroy() {
		hideDialog();
		// cancel(true) interrupts the running task, and a cancelled AsyncTask does not call
		// onPostExecute, so handleResponse never touches a destroyed WebView.
		obClient.cancel(true);
		super.onDestroy();
	}

	/**
	 * Also stores the new dialog in loadingDialog, so the assignment in onCreate stores the same
	 * object again.
	 */
	private ProgressDialog newLoadingDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	/**
	 * Dismisses only a showing dialog, so after the first call, further calls from error paths,
	 * onPostExecute or onDestroy do nothing.
	 */
	private void hideDialog() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	
	
	
	
	/**
	 * Fetches one URL and parses the body as a JSONObject; any network or parse failure yields
	 * null, which handleResponse turns into the error page.
	 */
	private class SimpleOBClient extends AsyncTask<String, Void, JSONObject> {
		public JSONObject jsonObj = null;

		private static final String TAG = "SimpleOBClient";
		
		/**
		 * Adds a newline after every line read, so a body "a\nb" comes back as "a\nb\n"; on a read
		 * error it returns what was read so far, and the stream is closed in every case.
		 */
		private String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					hideDialog();
				}
			}

			return sb.toString();
		}


		/**
		 * Returns null when the response has no entity or when any of the caught exceptions
		 * occurs, hiding the dialog on those exception paths.
		 */
		public JSONObject connect(String url) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);
					JSONObject json = new JSONObject(result);

					instream.close();
					return json;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				hideDialog();
			} catch (IOException e) {
				e.printStackTrace();
				hideDialog();
			} catch (JSONException e) {
				e.printStackTrace();
				hideDialog();
			}
			return null;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Only the first URL passed to execute is fetched.
			return connect(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on the main thread, which is why the WebView can be updated here.
			handleResponse(result);
			hideDialog();
		}
	}
	

	
	
}
