package com.torbebex.buildings.utils;

import android.content.Context;
import android.content.Intent;

import com.torbebex.buildings.activity.other.MainActivity;

/**
 * User interface helper methods
 */
public class UIUtils {

	/**
	 * Clears the activity stack and navigates back to the MainActivity
	 * @param ctx context used to start the activity
	 */
	public static void goHome( Context ctx ){
		// End all other activities and go to the first screen
		 Intent i = new Intent( ctx, MainActivity.class );
		 // CLEAR_TOP finishes the activities above an existing MainActivity in the task instead of
		 // stacking another copy.
		 i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		 ctx.startActivity( i );
	}

}
