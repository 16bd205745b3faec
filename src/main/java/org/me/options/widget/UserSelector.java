/*
 * A dialog that collects a user name and password, prefilled from the constructor arguments. On OK
 * it passes them to the optional callback, and on Cancel it reports the cancel. It keeps nothing
 * itself and closes after either button.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.me.constant.Constant;
import org.alvivel.detector.R;

public class UserSelector extends Dialog implements Constant, View.OnClickListener {

	// Callback interface
	public interface UserSelectorCallback {
		public void onOk(UserSelector selector, String user, String password);
		public void onCancel(UserSelector selector);
	}
	
	// Member varaibles
	private final View mView;
	private final EditText mUser;
	private final EditText mPassword;
	/**
	 * Null when built with the three-argument constructor, so the buttons then only dismiss.
	 */
	private final UserSelectorCallback mCallback;
	
	// Constructor
	public UserSelector(Context context, String user, String password) {
		this(context, user, password, null);
	}


	// Constructor
	public UserSelector(Context context, String user, String password, UserSelectorCallback callback) {
		super(context, R.style.DialogLagre);
		
		// Set callback
		mCallback = callback;
		
		this.setTitle(R.string.user_title);
		
		// Inflate layout and set reference
		mView = LayoutInflater.from(context).inflate(R.layout.user_input_layout, null);
		
		// Setup buttons and text
		Button ok = (Button) mView.findViewById(R.id.user_input_button_ok);
		ok.setOnClickListener(this);
		
		Button cancel = (Button) mView.findViewById(R.id.user_input_button_cancel);
		cancel.setOnClickListener(this);

		// Set User / password
		mUser = (EditText) mView.findViewById(R.id.user_input_text);
		mPassword = (EditText) mView.findViewById(R.id.password_input_text);
		
		// A null user leaves the field with the layout's initial text.
		if(user != null) {
			mUser.setText(user);
		}
		
		mPassword.setText(password);
		
		// Set View
		this.setContentView(mView);
	}
	
	@Override
	public void onClick(View view) {
		
		// Check id
		if(view.getId() == R.id.user_input_button_ok) {
			if(mCallback != null) {
				// The callback receives the field contents at the time of the click, including any
				// edits, as plain strings.
				mCallback.onOk(this, mUser.getText().toString(), mPassword.getText().toString());
			}
		}
		else if(view.getId() == R.id.user_input_button_cancel) {
			if(mCallback != null) {
				mCallback.onCancel(this);
			}
		}
		
		// Dismissal follows the callback, so the callback sees the dialog still showing.
		dismiss();
	}
}
