/*
 * Shows a non-cancelable message dialog whose only button is OK, with text given either as
 * resource ids or as strings. A DISABLED id or a null string leaves the title out, and deploy
 * shows the dialog.
 */
package org.me.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.alvivel.detector.R;

public class Info extends AlertDialog.Builder implements DialogInterface.OnClickListener{
	
	public static final int DISABLED = -1;
	
	public Info(Context context, int title, int message){
		super(context);
		
		this.setCancelable(false);
		
		if (title != DISABLED)
			this.setTitle(title);
		
		this.setMessage(message);
		this.setPositiveButton(R.string.ok, this);
	}
	
	public Info(Context context, String title, String message){
		super(context);
		
		this.setCancelable(false);
		
		if (title != null)
			this.setTitle(title);
		
		this.setMessage(message);
		this.setPositiveButton(R.string.ok, this);
	}
	
	public void deploy(){
		this.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
}
