/*
 * A dialog that edits the sepresion_value integer in the default shared preferences with a seek
 * bar from 0 to 200. The label shows the current number, or shows the off text with the scale
 * hidden at 0. The stored value is written only when OK is pressed, and every click closes the
 * dialog.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.R;

public class SuppressorSelector extends Dialog implements Constant, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	// Member variables
	private final View mView;
	private final Button mOk;
	private final Button mCancel;
	private final TextView mLabel;
	private final TextView mScale;
	private final SeekBar mSeek;
	private final SharedPreferences mPreferences;

	// Constructor
	public SuppressorSelector(Context context) {
		super(context, R.style.Dialog);
		this.setTitle(R.string.supresuin_selector_title);
		
		mPreferences = PreferenceLoader.getDefaultSharedPreferences(context);

		// Inflate layout and set reference
		mView = LayoutInflater.from(context).inflate(R.layout.selector_input_layout, null);
		
		// Setup label
		mLabel = (TextView) mView.findViewById(R.id.selector_input_view);
		// This text is replaced straight away by the onProgressChanged call below.
		mLabel.setText(String.valueOf(mPreferences.getInt("sepresion_value", 0)));
		
		// Scale
		mScale = (TextView) mView.findViewById(R.id.selector_input_scale);
		mScale.setText(R.string.supresion_scale);
		
		// Setup Seek Bar
		mSeek = (SeekBar) mView.findViewById(R.id.threshold);
		mSeek.setOnSeekBarChangeListener(this);
		// The maximum is set before the progress, so stored values up to 200 are kept. Larger ones
		// are clamped to 200, and that is what gets saved on OK.
		mSeek.setMax(200);
		mSeek.setProgress(mPreferences.getInt("sepresion_value", 0));
		// A stored 0 is no change on the new bar, so the label and scale are set here as well.
		onProgressChanged(mSeek, mSeek.getProgress(), false);
		
		// Setup buttons
		mOk = (Button) mView.findViewById(R.id.selector_input_button_ok);
		mOk.setOnClickListener(this);
		mCancel = (Button) mView.findViewById(R.id.selector_input_button_cancel);
		mCancel.setOnClickListener(this);
				
		// Set View
		this.setContentView(mView);
	}

	@Override
	public void onClick(View view) {
		
		// Check id
		if(view.getId() == R.id.selector_input_button_ok) {
			// Store data
			SharedPreferences.Editor editor = mPreferences.edit();		
			// Saves the bar position, not the label, so a value clamped on load replaces the
			// stored one.
			editor.putInt("sepresion_value", mSeek.getProgress());
			editor.commit();
		}
		else if(view.getId() == R.id.selector_input_button_cancel) {
			
		}
		
		// Cancel has an empty branch and falls through to here, closing without saving.
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// For example, progress 0 shows the off text and hides the scale, while progress 35 shows
		// 35 beside the scale.
		if(progress == 0) {
			mLabel.setText(R.string.off);
			mScale.setVisibility(View.GONE);
		}
		else {
			mLabel.setText(String.valueOf(progress));
			mScale.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stub
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Stub

	}
}
