/*
 * Lets the user write a comment for a building, optionally attach a camera photo, and share the
 * text on Twitter or Facebook. OnSendClick registers a ContentObserver on the comment URI and
 * inserts the comment through the content resolver; the first notification closes the progress
 * dialog and either uploads the photo through onPhotoTaken or opens CommentsActivity for the same
 * building. The photo upload uses a second observer on the media URI that shows the first
 * MediaManager error or reopens the list. The uploadPhoto flag and image_path, set by the camera
 * step and kept across recreation, link that step to the post step. Server errors reach
 * handleError through the RestfulServiceHelper listener and end the screen after an alert.
 */
package com.torbebex.buildings.activity.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.Twitter;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Comment.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.model.Comment.POST_REQUEST_COLUMNS;
import com.torbebex.buildings.storage.CommentURI;
import com.torbebex.buildings.storage.MediaURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.UIUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class NewCommentActivity extends Activity implements ErrorHandlingInterface, Facebook.DialogListener{
	private static final String TAG = NewCommentActivity.class.getSimpleName();
	/**
	 * Optional Intent parameter name: is this a check in request.
	 */
	public static final String PARAM_IS_CHECKIN = "is_checking";
	/**
	 * Number of characters allowed in a comment message.
	 */
	private static final int COMMENT_CHARS = 1000;
	/**
	 * Number of characters allowed in a checkin message.
	 */
	private static final int CHECKIN_CHARS = 160;
	  
	/** The comment the user wants to add. */
	private EditText commentBody;

	/** The facebook client */
	private Facebook facebookClient;
	
	/** The number of characters left. */
	private TextView charCount;
	/** The id of the building the user comments. */
	private int buildingId;

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";	

	/**
	 * Set only by the camera result for request code 0; after a successful post it decides whether
	 * onPhotoTaken runs.
	 */
	private boolean uploadPhoto;
	
	private ContentObserver observer;
	private ContentObserver imageObserver;
	private ProgressDialog postCommentDialog;
	private ProgressDialog imageUploadDialog;

	/**
	 * Path of the file the camera writes to; sent with the media upload in onPhotoTaken.
	 */
	private String image_path;
	
	/**
	 * The listener class for the TextWatcher in the EditText contained by the
	 * comment_new Activity.
	 */
	private TextWatcher commentTextWatcher = new TextWatcher() {

		/**
		 * Listener for the TextWatcher in the EditText contained by the
		 * comment_new Activity.
		 * 
		 * Updates the charCount TextView with the number of characters left.
		 * 
		 * @param s
		 */
		public void afterTextChanged(Editable s) {
			int remainingChars;

			// For example, 940 typed characters leave 60; the clamp below keeps the label from
			// showing a negative number.
			remainingChars = COMMENT_CHARS - s.length();

			if (remainingChars < 0) {
				charCount.setText("0");
			} else {
				charCount.setText(String.valueOf(remainingChars));
			}

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_comment);       
		RestfulServiceHelper.getInstance().getListener().attach(this); 
		RestfulServiceHelper.getInstance().bindToService(this); 
		commentBody = (EditText) findViewById(R.id.new_comment_body);
		charCount = (TextView) findViewById(R.id.new_comment_chars);
		commentBody.addTextChangedListener(commentTextWatcher);
		Bundle extras = getIntent().getExtras();
		// Becomes -1 when the extra is missing.
		buildingId = extras.getInt(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), -1);
		InputFilter[] lengthFilters = new InputFilter[1];
		// Starts at the full limit, since the watcher only updates the label after the first edit.
		charCount.setText(String.valueOf(COMMENT_CHARS));
		 
		lengthFilters[0] = new InputFilter.LengthFilter(COMMENT_CHARS	);
		commentBody.setFilters(lengthFilters);
		
		// A notification after the insert is taken as success; a failure reaches handleError
		// instead, which unregisters this observer first.
		observer = new ContentObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange){
				Log.d(TAG, ".onChange");
				if(postCommentDialog != null && postCommentDialog.isShowing()){
					postCommentDialog.dismiss();
				}
				// Unregistering on the first change keeps later notifications on the same URI,
				// such as comment page loads, from running this again.
				getContentResolver().unregisterContentObserver(observer);
				AnalyticsTrackerManager.getInstance().trackEvent("ProfileEvents", "Comment", "added", buildingId);
				if(uploadPhoto){
					/**
					 * If the user has taken an image it is uploaded to the server
					 * */
					onPhotoTaken();
				}else{
					Intent i = new Intent(NewCommentActivity.this, CommentsActivity.class);
					i.putExtra(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), buildingId);
					startActivity(i);	
					finish();
				}
			}
		};
		uploadPhoto = false;
	} 
	
	/**
	 * Sends the comment to the server. If the send is successful it goes back to
	 * the comment_list activity.
	 * 
	 * @param v
	 */
	public void OnSendClick(View v) {
		String comment;
		comment = commentBody.getText().toString();
			
	    // Add the comment.   
		if(comment.length()>0){	 
			ContentValues values = new ContentValues(); 
			values.put(POST_REQUEST_COLUMNS.BUILDING_ID.getName(), buildingId);
			values.put(POST_REQUEST_COLUMNS.TEXT.getName(), comment); 
			// Registered before the request, so a quick answer is not missed.
			getContentResolver().registerContentObserver(CommentURI.CONTENT_URI, false, observer);
			// The outcome is reported only through the observer or handleError; the returned URI
			// is not used.
			getContentResolver().insert(CommentURI.CONTENT_URI, values);
			// Not cancelable, so the user waits until onChange or handleError dismisses it.
			postCommentDialog = new ProgressDialog(this);
			postCommentDialog.setCancelable(false);
			postCommentDialog.setIndeterminate(true);
			postCommentDialog.setMessage(getString(R.string.lbl_new_comment_loading));
			postCommentDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			postCommentDialog.show(); 
		}
	}
  
	/**
	 * Unbind the service and the observers, so no late answer reaches this screen.
	 */
	@Override
	protected void onDestroy() {
	  Log.d(TAG, ".onDestroy");
	  getContentResolver().unregisterContentObserver(observer);
	  if(imageObserver != null){
	    getContentResolver().unregisterContentObserver(imageObserver);
	  }
	  RestfulServiceHelper.getInstance().unbindService(this);  
	  super.onDestroy();
	}

	public void handleError(Throwable e){
		Log.d(TAG, "this is in the NewCommentActivity");
		// A refused comment must not open the comments when a later load notifies.
		getContentResolver().unregisterContentObserver(observer);
		if(postCommentDialog != null && postCommentDialog.isShowing()){
			postCommentDialog.dismiss();
		}
		
		if(imageUploadDialog != null && imageUploadDialog.isShowing()){
			imageUploadDialog.dismiss();
		}
		e.printStackTrace();
		showErrorDialog(getString(R.string.exc_general_server));
	}
	
	/**
	 * Method is called when the twitter button is pressed.
	 * @param v
	 */
	public void onTwitterShare(View v){
		// The callback URI must match the one checked in onNewIntent, which receives the redirect
		// after authentication.
		Twitter.getInstance().authenticate(this, CONSUMER_KEY, CONSUMER_SECRET, "torbebex://twittcomment");
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Twitter.getInstance().isMyTwitt(intent,"torbebex://twittcomment")) {
			 
				// Text over 140 characters is cut to its first 140; e.g. 200 characters post
				// characters 0 to 139.
				if(commentBody.getText().toString().length()>140){
				Twitter.getInstance().twitt(intent, commentBody.getText().toString().substring(0, 140));
				}else{
				Twitter.getInstance().twitt(intent, commentBody.getText().toString());	
				}
			
		}
	}
	
	public void onFacebookShare(View v){
		// authorize reports to this activity's DialogListener methods, and its activity result is
		// passed back through authorizeCallback in onActivityResult.
		facebookClient = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebookClient.authorize(this,  new String[]{"publish_stream", "read_stream", "offline_access"}, this);
	}
	
	private void publishFacebook(){
		try{
			Bundle parameters = new Bundle();
			// If no building comes back for the id, the failure is caught below and shown in an
			// error dialog that ends the screen.
			Building building = BuildingsManager.getInstance().getBuildingByBuildingId(buildingId);
			parameters.putString("message", commentBody.getText().toString());
			parameters.putString("picture", building.getCoverImageBig());
			parameters.putString("name", building.getTitle());
			
			// The dialog's result returns to onComplete, which tells authorization apart from a
			// finished post by the post_id key.
			facebookClient.dialog(this, "stream.publish", parameters, this);
		}catch(Exception e){
			e.printStackTrace();
			showErrorDialog(e.getLocalizedMessage());
		}
	}
	
	/** 
	 * Shows an dialog, with a given message. User will be notified that there was 
	 * an error, and the given message.
	 * @param message
	 */
	public void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setNeutralButton("OK",
        		new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       finish();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {   
		// Request code 0 is the camera started in OnAddPhoto; every other code goes to the
		// Facebook client.
		case 0:
			{
			    Log.i(TAG, "resultCode: " + resultCode);
			    // Any other result code leaves uploadPhoto unchanged.
			    switch (resultCode) {
			        case RESULT_CANCELED:
			            Log.i(TAG, "User cancelled");
			            uploadPhoto = false;
			            break;
			
			        case RESULT_OK:
			        	uploadPhoto = true;
			        	break;
			    }
			}
		break;
		default:
			facebookClient.authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}
	
	/** 
	 * Callback executed when a Facebook dialog completes.
	 * */
   @Override
    public void onComplete(Bundle values) {
    	Log.e(TAG, ".onComplete");
	   // Completion without post_id comes from authorization and opens the publish dialog; a
	   // finished post carries post_id and ends the chain, so the publish dialog is not reopened.
	   if(!values.containsKey("post_id")){
		try{
		  publishFacebook();
		  
		}catch(Exception e){
			e.printStackTrace();
		}
	   }
    }
   
    /**
     * Handles FacebookError
     */
    @Override
    public void onFacebookError(FacebookError error) {
    	Log.e(TAG, ".onFacebookError");
    	error.printStackTrace();
    	showErrorDialog(getString(R.string.lbl_register_error) + error.getLocalizedMessage());  
    }

    /**
     * Handles DialogError
     */
    @Override
    public void onError(DialogError e) {
    	Log.e(TAG, ".onError"); 
    	e.printStackTrace();
    	showErrorDialog(getString(R.string.lbl_register_error) + e.getLocalizedMessage());
    }

    /**
     * Handles DialogCancel
     */
    @Override
    public void onCancel() {
    	Log.e(TAG, ".onCancel");  	
    }

    @Override  
    public void onResume() {  
    	super.onResume();   
    	RestfulServiceHelper.getInstance().getListener().attach(this); 
	}
    
    public void OnAddPhoto(View v) {
        File imageDirectory = new File(Environment.getExternalStorageDirectory()+"/MyFolder/");
        imageDirectory.mkdirs();
        File image;
        // The file name is fixed, so each new photo overwrites the previous one.
        image_path = Environment.getExternalStorageDirectory()+"/MyFolder/tmp_checkin.jpg";
        image = new File(image_path);
    
        Uri outputFileUri = Uri.fromFile(image);
    
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);  
        // The result returns to onActivityResult with request code 0.
        startActivityForResult(intent, 0);
}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the photo flag and path if the activity is recreated while the camera is in front.
        outState.putBoolean("photo_taken", uploadPhoto);
        outState.putString("image_path", image_path);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring both values lets the upload after a later post still find the photo.
        uploadPhoto = savedInstanceState.getBoolean("photo_taken");
        image_path = savedInstanceState.getString("image_path");
    }
    
    protected void onPhotoTaken() { 
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4; 
		 
		ContentValues values = new ContentValues();
		// The upload carries the photo path and building id under plain keys.
		values.put("image_path", image_path);
		values.put("building_id", buildingId);
		imageUploadDialog = new ProgressDialog(this);
		imageUploadDialog.setIndeterminate(true);
		imageUploadDialog.setCancelable(false);
		imageUploadDialog.setMessage(getString(R.string.lbl_image_upload));  
		imageUploadDialog.show();

		// Works like the comment observer: it acts on the first media notification and unregisters
		// itself there.
		imageObserver = new ContentObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange){
				Log.d(TAG, ".onChange imageObserver");
				if(imageUploadDialog != null && imageUploadDialog.isShowing()){
					imageUploadDialog.dismiss();
				} 
				getContentResolver().unregisterContentObserver(this);
				if(MediaManager.getInstance().isHasErrors()){
					String errorMsg = getString(R.string.exc_image_upload_error);
					/**
					 * If there are any errors the first one is appended to the
					 * general image upload error message
					 * */
					if(MediaManager.getInstance().getErrors().size() > 0){
						// Only the first key of the error map and its message are appended; which
						// one comes first follows the map's iteration order.
						Set<String> keys = MediaManager.getInstance().getErrors().keySet();        
						Iterator<String> iter = keys.iterator();
						String key = iter.next();
						
						errorMsg += key+" - "+MediaManager.getInstance().getErrors().get(key);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(NewCommentActivity.this);
			        builder.setMessage(errorMsg).setCancelable(false).setNeutralButton("OK",
			        		new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                       dialog.dismiss();
			                       finish();
			                   }
			               });
			        AlertDialog alert = builder.create();
			        alert.show();
				}else{ 
					// A successful upload reopens the comment list for the same building.
					Intent i = new Intent(NewCommentActivity.this, CommentsActivity.class);
					i.putExtra(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), buildingId);
					startActivity(i);	
					finish();
				}
			}
		};
		getContentResolver().registerContentObserver(MediaURI.CONTENT_URI, false, imageObserver);
		// Sent once the observer is registered, so a quick answer is not missed.
		getContentResolver().insert(MediaURI.CONTENT_URI, values);
    } 
    
    public void onHomeClick(View view){
        UIUtils.goHome(this);
} 
}
