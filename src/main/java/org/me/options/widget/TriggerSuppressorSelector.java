/*
 * A dialog that edits the triggerSuppresion integer in the default shared preferences with a seek
 * bar from 0 to 1000. It uses the same selector_input_layout as the other suppression selector.
 * While dragging, the label tracks the position and shows the off text at 0. Only OK writes the
 * value back, and any click closes the dialog.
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

public class TriggerSuppressorSelector extends Dialog implements Constant, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	// Member variables
	private final View mView;
	private final Button mOk;
	private final Button mCancel;
	private final TextView mLabel;
	private final TextView mScale;
	private final SeekBar mSeek;
	private final SharedPreferences mPreferences;

	// Constructor
	public TriggerSuppressorSelector(Context context) {
		super(context, R.style.Dialog);
		this.setTitle(R.string.trigger_supresuin_selector_title);

		mPreferences = PreferenceLoader.getDefaultSharedPreferences(context);

		// Inflate layout and set reference
		mView = LayoutInflater.from(context).inflate(R.layout.selector_input_layout, null);

		// Setup label
		mLabel = (TextView) mView.findViewById(R.id.selector_input_view);
		// Overwritten almost at once by the onProgressChanged call made after the progress is set.
		mLabel.setText(String.valueOf(mPreferences.getInt("triggerSuppresion", 0)));

		// Scale
		mScale = (TextView) mView.findViewById(R.id.selector_input_scale);
		mScale.setText(R.string.supresion_scale);

		// Setup Seek Bar
		mSeek = (SeekBar) mView.findViewById(R.id.threshold);
		mSeek.setOnSeekBarChangeListener(this);
		// Set before the progress so a stored value up to 1000 survives. A larger stored value is
		// clamped to 1000 by the bar.
		mSeek.setMax(1000);
		mSeek.setProgress(mPreferences.getInt("triggerSuppresion", 0));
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
			// The saved number is whatever the bar holds, for example 1000 after loading a stored
			// 1500.
			editor.putInt("triggerSuppresion", mSeek.getProgress());
			editor.commit();
		}
		else if(view.getId() == R.id.selector_input_button_cancel) {

		}

		// Cancel does nothing in its own branch, so here it only closes the dialog.
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for drags, for programmatic changes and for the direct call in the constructor.
		// fromUser is not used.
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
