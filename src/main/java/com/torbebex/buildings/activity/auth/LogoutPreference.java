/*
 * Settings entry that, when the user is logged in, asks for confirmation and logs out, and
 * otherwise opens LoginActivity with the header extra. Its title follows AuthenticationManager's
 * login state through setLabel, refreshed at construction, after a confirmed logout and on a
 * RESULT_OK activity result.
 */
package com.torbebex.buildings.activity.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.torbebex.buildings.R;
import com.torbebex.buildings.manager.AuthenticationManager;

public class LogoutPreference extends Preference{
	/**
	 * Context the preference was created with, used for the dialog, the toast and starting
	 * LoginActivity.
	 */
	Context ctx;

    public LogoutPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        this.ctx=context;
        setLabel();

    }


	@Override
	protected void onClick() {
		// The dialog does not block, so notifyChanged below runs before the user answers; the
		// title changes only when logout is confirmed.
		if(AuthenticationManager.getInstance().isLoggedIn()){
			new AlertDialog.Builder(ctx)
			.setTitle("Logout")
			.setMessage("Do you really want to Logout?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast.makeText(ctx, "Logging out...",
							Toast.LENGTH_SHORT).show();
					AuthenticationManager.getInstance().logOut(ctx);
					setLabel();
				}}).setNegativeButton(android.R.string.no, null).show();
		}else{
			Intent i = new Intent(ctx, LoginActivity.class);
			// LoginActivity checks only that this extra is present, then shows its buildings
			// header.
			i.putExtra("header", "true");
			ctx.startActivity(i);
		}
		notifyChanged();
	}
	public void setLabel(){
		if(AuthenticationManager.getInstance().isLoggedIn()){
			setTitle(R.string.logout);
		}else{
			setTitle(R.string.lbl_login);
		}
	} 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.e("preg", "================================== On result");
			// Only a RESULT_OK, such as a finished login, refreshes the title and the shown entry.
			if(resultCode==Activity.RESULT_OK) {
				setLabel();	
				notifyChanged();
			}
	}
	
	
}
