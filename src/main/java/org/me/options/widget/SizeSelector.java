/*
 * A dialog for picking the camera preview size from a spinner filled with the given
 * SupportedSizes. OK stores the chosen PreviewFormat, in serialized form, under the preview_size
 * key of the default shared preferences. OK and Cancel both close the dialog.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.PreviewFormat;
import org.me.preview.camera.SupportedSizes;
import org.me.views.CustomArrayAdapter;
import org.alvivel.detector.R;

public class SizeSelector extends Dialog implements Constant, View.OnClickListener {

	// Member varaibles
	private final View mView;
	private final Spinner mSize;
	private final TextView mInfo;
	private SharedPreferences mPreference;
	
	public SizeSelector(Context context, SupportedSizes formats) {
		super(context, R.style.Dialog);
		this.setTitle(R.string.size_title);
		
		// Load prefrences
		mPreference = PreferenceLoader.getDefaultSharedPreferences(context);
		
		// Inflate layout and set reference
		mView = LayoutInflater.from(context).inflate(R.layout.size_input_layout, null);
		
		// Setup buttons and text
		Button ok = (Button) mView.findViewById(R.id.size_input_button_ok);
		ok.setOnClickListener(this);
		
		Button cancel = (Button) mView.findViewById(R.id.size_input_button_cancel);
		cancel.setOnClickListener(this);
		mSize = (Spinner) mView.findViewById(R.id.size);
		
		// Set info text
		mInfo = (TextView) mView.findViewById(R.id.info);
		mInfo.setText(Html.fromHtml(getContext().getText(R.string.size_info).toString()), TextView.BufferType.SPANNABLE);
		
		// Set adapter
		setAdapter(context, formats);
		
		// Set View
		this.setContentView(mView);
	}
	
	/**
	 * With null formats the spinner stays empty, so a later OK finds no selected item and stores
	 * nothing.
	 */
	private void setAdapter(Context context, SupportedSizes formats) {
		if(formats != null) {
			mSize.setAdapter(CustomArrayAdapter.createFromArray(context, formats.getList()));
			// getSelection is used as a position in the adapter built from getList, so both must
			// describe the same order.
			mSize.setSelection(formats.getSelection());
		}
	}
	
	@Override
	public void onClick(View view) {
		
		// Check id
		if(view.getId() == R.id.size_input_button_ok) {

			// Store data
			SharedPreferences.Editor editor = mPreference.edit();
			
			// The cast requires each spinner item to be a PreviewFormat.
			PreviewFormat format = (PreviewFormat) mSize.getSelectedItem();
			if(format != null) {
				editor.putString("preview_size", format.serialize());
				Log.d(MOTION_DETECTOR, "Set Resolution " + format.toString());
			}
			
			// commit writes synchronously. It runs even when nothing was put, which leaves the old
			// size in place.
			editor.commit();
		}		
		
		// Reached for any clicked view, so Cancel just closes the dialog without saving.
		dismiss();
	}
}
