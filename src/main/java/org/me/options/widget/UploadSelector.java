/*
 * A dialog for entering an FTP server address, port and folder, prefilled from the server_adress,
 * server_port and server_folder entries of the default shared preferences. It stores nothing
 * itself. On OK it hands the cleaned address, the parsed port and the folder text to the optional
 * callback. On Cancel it reports the cancel. Both buttons close the dialog.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.me.constant.Constant;
import org.me.filters.Input;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.R;

 public class UploadSelector extends Dialog implements Constant, View.OnClickListener {

	// Callback interface
	public interface UploadSelectorCallback {
		public void onOk(UploadSelector selector, String adress, int port, String folder);
		public void onCancel(UploadSelector selector);
	}

	// Member varaibles
	private final View mView;
	private final EditText mPort;
	private final EditText mAdress;
	private final EditText mFolder;
	/**
	 * May be null, in which case both buttons only close the dialog.
	 */
	private final UploadSelectorCallback mCallback;
	
	// Server data
	private static final String FTP =  "ftp:";

	// Constructor
	public UploadSelector(Context context) {
		this(context, null);
	}

	// Constructor
	public UploadSelector(Context context, UploadSelectorCallback callback) {
		super(context, R.style.DialogLagre);

		// Set callback
		mCallback = callback;

		SharedPreferences preference= PreferenceLoader.getDefaultSharedPreferences(context);
		this.setTitle(R.string.server_title);

		// Inflate layout and set reference
		mView = LayoutInflater.from(context).inflate(R.layout.upload_input_layout, null);

		// Setup buttons and title
		Button ok = (Button) mView.findViewById(R.id.upload_input_button_ok);
		ok.setOnClickListener(this);

		Button cancel = (Button) mView.findViewById(R.id.upload_input_button_cancel);
		cancel.setOnClickListener(this);

		// Set Adress
		mAdress = (EditText) mView.findViewById(R.id.adress_input_text);
		mAdress.setFilters(Input.ASCII_FILTER);
		mAdress.setText(preference.getString("server_adress", ""));

		// Set port
		mPort = (EditText) mView.findViewById(R.id.port_input_text);
		// Filter
		mPort.setFilters(Input.PORT_FILTER);
		mPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		// A missing server_port entry falls back to the FTP default port from Apache Commons Net.
		mPort.setText(String.valueOf(preference.getInt("server_port", org.apache.commons.net.ftp.FTP.DEFAULT_PORT)));

		// Set folder
		mFolder = (EditText) mView.findViewById(R.id.folder_input_text);
		mFolder.setText(preference.getString("server_folder", "/"));

		// Set View
		this.setContentView(mView);
	}

	@Override
	public void onClick(View view) {

		// Check id
		if(view.getId() == R.id.upload_input_button_ok) {
			if(mCallback != null) {
				
				// Fallback for when the field is empty, not a number, or beyond the int range, any
				// of which makes Integer.valueOf throw.
				int port = org.apache.commons.net.ftp.FTP.DEFAULT_PORT;
				
				try {
					// Get port
					port = Integer.valueOf(mPort.getText().toString());
				}
				
				catch(Exception e) {
					Log.d(MOTION_DETECTOR, "Using Default Port");
				}
				
				// Parse method
				String adress = parseMethod(mAdress.getText().toString());
				
				// Call back
				mCallback.onOk(this, adress, port, mFolder.getText().toString());
			}
		}
		else if(view.getId() == R.id.upload_input_button_cancel) {
			if(mCallback != null) {
				mCallback.onCancel(this);
			}
		}

		// Runs after either button, or any other clicked view, whether or not a callback exists.
		dismiss();
	}
	
	// Strips a leading "ftp://" or "ftp:\\" prefix
	private String parseMethod(String adress) {
		// The prefix is six characters, ftp: plus two slashes or two backslashes, so shorter input
		// is returned unchanged.
		if(adress.length() >= FTP.length() + 2) {
			if(adress.substring(0, FTP.length() + 2).equalsIgnoreCase(FTP + "//") || adress.substring(0, FTP.length() + 2).equalsIgnoreCase(FTP + "\\\\")) {
				adress = adress.substring(FTP.length() + 2);
			}
		}
		
		return adress;
	}
}
