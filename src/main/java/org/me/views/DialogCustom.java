/*
 * Builds and shows a non-cancelable alert dialog whose button presses go to a HazeCallback. The
 * constructor sets the title, message and optional content view; deploy then adds the buttons and
 * shows the dialog. onClick reports the press with the id given at construction, and a positive
 * press passes this builder so the callback can read the value stored with setValue and the
 * content view.
 */
package org.me.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class DialogCustom extends AlertDialog.Builder implements DialogInterface.OnClickListener{
	
	/**
	 * Sentinel for a resource id that should be skipped: as title, message or button text it
	 * leaves that part out.
	 */
	public static final int DISABLED = -1;
	
	private HazeCallback mCallback = null;
	private Object mValue;
	private int mId = 0;
	private View mView;
	
	public DialogCustom(Context context, int id, int title, int message, HazeCallback aCallback){
		this(context, id, title, message, null, aCallback);
	}
	
	public DialogCustom(Context context, int id, int title, int message, View view, HazeCallback aCallback){
		super(context);
		mId = id;
		mCallback = aCallback;
		
		// The back key cannot close the dialog, so it ends only through a button.
		this.setCancelable(false);
		
		if (title != DISABLED)
			this.setTitle(title);
		
		if (message != DISABLED)
			this.setMessage(message);
		
		if (view != null){
			mView = view;
			this.setView(view);
		}
	}
	
	/**
	 * Must be called after construction; a DISABLED argument omits that button.
	 */
	public void deploy(int positive, int negiative){
		
		if (positive != DISABLED)
			this.setPositiveButton(positive, this);
		
		if (negiative != DISABLED)
			this.setNegativeButton(negiative, this);
		
		this.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null){
			switch (which){
				// Only the positive press hands over the builder, giving access to getValue and
				// getView.
				case DialogInterface.BUTTON_POSITIVE: 	
					mCallback.onPositive(this, mId);
					break;
				case DialogInterface.BUTTON_NEGATIVE: 	
					mCallback.onNegative(mId);
					break;
				default: break;
			}
		}
	}
	
	public void setValue(Object value){
		mValue = value;
	}
	
	public Object getValue(){
		return mValue;
	}
	
	public View getView(){
		return mView;
	}
	
	/**
	 * Inflates with no parent, so the view is unattached and can be passed as the constructor's
	 * view.
	 */
	public static View getInflated(Context context, int layout){
		return LayoutInflater.from(context).inflate(layout, null);
	}

	public static interface HazeCallback{
		
		public void onPositive(DialogCustom hDialog, int id);
		
		public void onNegative(int id);
	}
	
}
