/*
 * Shows a building's comments as a list, loading them page by page through content provider
 * queries on the comment URI. onCreate reads the building id, resets the page counter kept on the
 * CommentManager singleton, shows a progress dialog, attaches to the RestfulServiceHelper listener
 * and binds its service, then registers a ContentObserver and sends the first query. Each change
 * notification either asks for another page or, once the total is covered, stops listening, shows
 * the count in the header and closes the dialog. Server errors arrive in handleError and end the
 * screen after an alert. Adding a comment goes through login and then hands off to
 * NewCommentActivity.
 */
package com.torbebex.buildings.activity.comments;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.CommentManager;
import com.torbebex.buildings.model.Comment.GET_REQUEST_COLUMNS;
import com.torbebex.buildings.model.Comment.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.storage.CommentURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.UIUtils;

public class CommentsActivity extends ListActivity implements ErrorHandlingInterface {
	/**
	 * Stays 0 when the intent has no building id extra; it is sent with every page request and
	 * used in the analytics path.
	 */
	private int mBuildingId = 0;

	private static final String TAG = CommentsActivity.class.getSimpleName();

	private static final int REQUEST_CODE_LOGIN = 80;
	private Cursor commentsCursor;
	private ProgressDialog commentsDialog;
	private CommentsAdapter mAdapter;
	private TextView commentCount;
	private ContentObserver observer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		((TextView)findViewById(R.id.actionbar_header)).setText("Comments");
		if (getIntent().hasExtra(GET_RESPONSE_COLUMNS.BUILDING_ID.getName())) {			
			mBuildingId = getIntent().getExtras().getInt(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), 0);
		}
		// Restarts paging at page 1 for this screen; the counter lives on the CommentManager
		// singleton and is read by sendRequest and by the observer.
		CommentManager.getInstance().PAGE_COUNT = 1;
		commentsDialog = newCommentsDialog();
		commentsDialog.setMessage(getString(R.string.lbl_list_loading));
		commentsDialog.show();
		// Attaching routes service errors to handleError; onResume attaches again so this screen
		// is the attached one whenever it returns to the front.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);
		
		// The Handler is created on the main thread, so onChange runs there and may touch views
		// and dialogs.
		observer = new ContentObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange){
				Log.e(TAG, ".onChange");
				// PAGE_COUNT is read as the next page to request, so (PAGE_COUNT-1)*15 is the
				// number of comments already covered. For example, with 40 comments, requests
				// continue until PAGE_COUNT reaches 4, because 3*15 = 45 >= 40.
				if(CommentManager.getInstance().getTotalNumberComments() <= ((CommentManager.getInstance().PAGE_COUNT-1)*CommentManager.PER_PAGE)){
					// Unregistering here stops further page requests once every comment is
					// covered; onDestroy unregisters again in case the screen closes first.
					getContentResolver().unregisterContentObserver(this);
					((TextView)findViewById(R.id.actionbar_header)).setText("Comments(" + CommentManager.getInstance().getTotalNumberComments() + ")");
					mAdapter.notifyDataSetChanged();
					if(commentsDialog != null && commentsDialog.isShowing()){
						commentsDialog.dismiss();
					}
				}else{
					// Otherwise the next page is queried and its cursor is handed to the activity
					// to manage.
					commentsCursor = sendRequest();
					startManagingCursor(commentsCursor);
				}
			}
		};

		// Registered before the request, so a quick answer is not missed.
		getContentResolver().registerContentObserver(CommentURI.CONTENT_URI, false, observer);
		commentsCursor = sendRequest();
		startManagingCursor(commentsCursor);
		
		// CommentsAdapter reads its column indexes from this cursor in its constructor, so the
		// cursor must already exist; the to array is null because bindView fills the row views
		// itself.
		mAdapter = new CommentsAdapter(this, R.layout.comment, commentsCursor,
				new String[] { BaseColumns._ID, GET_RESPONSE_COLUMNS.USER_ID.getName(), GET_RESPONSE_COLUMNS.USER_NAME.getName(), GET_RESPONSE_COLUMNS.USER_IMAGE.getName(), GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), 
				GET_RESPONSE_COLUMNS.TEXT.getName(), GET_RESPONSE_COLUMNS.CREATED_AT.getName()}, null);

		setListAdapter(mAdapter);
	}
 
	/**
	 * The selection is a comma-joined list of request parameter names, and selectionArgs holds
	 * their values in the same order: building id, page size, current page and the order-by
	 * column, e.g. building 7 on page 2 sends "7", "15", "2" and the created-at column name.
	 */
	private Cursor sendRequest() {			 
		/**
		 * Query the Comment controller to get the paged comments results
		 * */
		return getContentResolver().query(CommentURI.CONTENT_URI, null, GET_REQUEST_COLUMNS.BUILDING_ID.getName()+","+
				GET_REQUEST_COLUMNS.PER_PAGE.getName()+","+GET_REQUEST_COLUMNS.PAGE.getName()+","+GET_REQUEST_COLUMNS.ORDER_BY.getName(), 
				new String[] { String.valueOf(mBuildingId), String.valueOf(CommentManager.PER_PAGE), String.valueOf(CommentManager.getInstance().PAGE_COUNT), GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, null);
	}

	/**
	 * Adds a comment to a building. The user needs to login first to add a
	 * comment.
	 * 
	 * 
	 * @param v
	 */
	public void onAddComment(View v) {
		// When login returns false, addComment is left to onActivityResult, which calls it once
		// REQUEST_CODE_LOGIN returns RESULT_OK.
		if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_LOGIN)) {			 
			addComment();  
		}
	}
  
	/**
	 * Open up the NewCommentActivity for to add a new comment to a building.
	 */
	private void addComment() {
		Intent i = new Intent(this, NewCommentActivity.class);
		i.putExtra(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), mBuildingId);
		startActivity(i);
		// Finishing means NewCommentActivity later starts a fresh CommentsActivity after posting
		// instead of returning to this one.
		finish();
	}

	/**
	 * Unbind the service and the observer, so no later page load reaches this screen.
	 */
	@Override
	protected void onDestroy() {
	  Log.d(TAG, ".onDestroy");
	  getContentResolver().unregisterContentObserver(observer);
	  RestfulServiceHelper.getInstance().unbindService(this);  
	  super.onDestroy();
	}

	public void handleError(Throwable e){
		Log.d(TAG, "this is in the CommentsActivity");
		e.printStackTrace();
		if(commentsDialog != null && commentsDialog.isShowing()){
			commentsDialog.dismiss();
		}
		// The alert's button finishes the activity, so any server error ends this screen.
		createAlertDialog(getString(R.string.exc_general_server));
	}
	
	private ProgressDialog newCommentsDialog(){
		commentsDialog = new ProgressDialog(this);
		commentsDialog.setIndeterminate(true);
		commentsDialog.setCancelable(false);
		return commentsDialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				addComment();
			}
			break;
		default:
			break;
		}
	}
	
	private void createAlertDialog(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(false).setTitle(R.string.exc_error)
    	.setMessage(message).setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.dismiss();
    			CommentsActivity.this.finish();
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	@Override  
    public void onResume() {  
    	super.onResume();   
    	// The page view path is built from the building id, e.g. building 7 gives
    	// "/Profile/7/Comments".
    	AnalyticsTrackerManager.getInstance().trackPageView("/Profile/"+mBuildingId+"/Comments");
    	RestfulServiceHelper.getInstance().getListener().attach(this);
	}
	
    public void onHomeClick(View view){
	        UIUtils.goHome(this);
	} 
}
