package com.torbebex.buildings.activity.comments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.model.Comment.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.utils.ImageFetcher;

/**
 * Binds comment rows itself in bindView rather than through the from/to mapping, which is why
 * CommentsActivity passes null for the target ids.
 */
public class CommentsAdapter extends SimpleCursorAdapter {
	private static final String TAG = CommentsAdapter.class.getSimpleName(); 
	private final int mCommentTextIndex;
	private final int mCommentIdIndex;
	private final int mUserIdIndex;
	private final int mUserImageIndex;
	private final int mUserNameIndex;
	private final int mDateIndex;
	
	private ImageFetcher imageFetcher;
	private Context mContext;
	
	/**
	 * Inflates the list item layout.
	 */
	private final LayoutInflater mInflater;
	
	/**
	 * The Comment ViewHolder is to hold the data that will be placed on the screen 
	 * once the data is bound to the view.
	 * 
	 * <p> Having a ViewHolder allows you to do only one find by Id on the elements that you want to update
	 * to		
	 * bind the data to and save it there. For example. Here we want to update a TextView and a ImageView 
	 * so we do a find by Id for each element and save that in your holder. </p>
	 * 
	 */
	private final class CommentsViewHolder {
		public ImageView userImage;
		public ProgressBar progressBar;
		public TextView comment;
		public TextView commentOwner;
		public TextView commentDate;		
	}
	
	public CommentsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		Log.d(TAG, ".CommentsAdapter");
		mInflater = LayoutInflater.from(context);
		imageFetcher = new ImageFetcher(context);
		imageFetcher.setImagePlaceholder(R.drawable.user_placeholder);
		mContext = context;	
		// Column indexes are resolved once, from the cursor given at construction. Any later
		// cursor must have the same columns. getColumnIndex returns -1 for a missing column.
		mCommentIdIndex = c.getColumnIndex(GET_RESPONSE_COLUMNS.COMMENT_ID.getName());
		mCommentTextIndex = c.getColumnIndex(GET_RESPONSE_COLUMNS.TEXT.getName());
		mUserIdIndex = c.getColumnIndex(GET_RESPONSE_COLUMNS.USER_ID.getName());
		mUserImageIndex = c.getColumnIndex(GET_RESPONSE_COLUMNS.USER_IMAGE.getName());
		mUserNameIndex = c.getColumnIndex(GET_RESPONSE_COLUMNS.USER_NAME.getName());	
		mDateIndex = c.getColumnIndex(GET_RESPONSE_COLUMNS.CREATED_AT.getName());
	}
	
	/**
	 * The method will be called each time when the view is created.
	 * The next step will be to call {@link #bindView(View, Context, Cursor) bindView()}
	 * where we will bind the indivual elements to the individual UI elemnts 
	 * in a view. 
	 * 
	 * <p>In the {@link #newView(Context, Cursor, ViewGroup) newView()} we just 
	 * inflate a new view and store its child views in a holder; the data is set
	 * in bindView(), which is called each time a view needs to be updated.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Log.d(TAG, ".newView");
		View view = mInflater.inflate(R.layout.comments_list_item, parent, false);
		final CommentsViewHolder viewHolder = new CommentsViewHolder();  
		viewHolder.comment = ((TextView) view.findViewById(R.id.comments_comment_body));
		viewHolder.userImage = (ImageView) view.findViewById(R.id.comments_user_image);		
		viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.comments_progress_bar);
		viewHolder.commentOwner = (TextView) view.findViewById(R.id.comments_comment_owner);		
		viewHolder.commentDate = (TextView) view.findViewById(R.id.comments_comment_date);
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Thia method will be called each time during an update of a view.
	 * The method sets the actual data that will be displayed to the user.
	 * 
	 * 
	 * 
	 * @param view
	 * @param context
	 * @param cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	  Log.d(TAG, ".bindView");
	  // The holder is the tag set in newView, so every view bound here must have come from
	  // newView.
	  final CommentsViewHolder viewHolder = (CommentsViewHolder) view.getTag();
	  viewHolder.comment.setText(cursor.getString(mCommentTextIndex));
	  // A null user name is concatenated as the text "null commented".
	  viewHolder.commentOwner.setText(cursor.getString(mUserNameIndex) + " commented");
	  viewHolder.commentDate.setText(cursor.getString(mDateIndex)); 
	  
	  String userImage = cursor.getString(mUserImageIndex);
	  // Rows are recycled, so the branch with no image must reset both views. It hides a spinner
	  // that may still be visible from an earlier binding and puts back the placeholder.
	  if(userImage != null && userImage.length()>0){
		  Log.d(TAG,".bindView():ImageForURL:"+userImage);
		  viewHolder.userImage.setTag(userImage);
		  // mContext is cast to Activity, so this adapter must be built with an Activity context.
		  imageFetcher.DisplayImage(userImage,(Activity) mContext, viewHolder.userImage,viewHolder.progressBar, false);
	  }else{
		  viewHolder.progressBar.setVisibility(View.GONE);
		  viewHolder.userImage.setVisibility(View.VISIBLE);
		  viewHolder.userImage.setImageDrawable(context.getResources().getDrawable(R.drawable.user_placeholder));
	  }
		
	}
}
