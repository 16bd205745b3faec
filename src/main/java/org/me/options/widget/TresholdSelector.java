package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.me.constant.Constant;
import org.alvivel.detector.R;

/**
 * Dialog for the detection threshold (0 to 100 percent of changed pixels), the contrast filter and
 * the sector count. Nothing is stored here: OK hands the values to the callback. With the hardware
 * detector the three controls are disabled and the help text explains why.
 */
public class TresholdSelector extends Dialog implements Constant, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	// Callback interface
	public interface TresholdSelectorCallback {
		public void onOk(TresholdSelector dialog, int treshold, boolean filter, int sectors);
		public void onCancel(TresholdSelector dialog);
	}

	/**
	 * The bar runs from 0 to this value.
	 */
	private static final int MAX_TRESHOLD = 100;
	/**
	 * The sector spinner lists off, 2, 4, 6, 8 and 10 sectors, so a position is half the count.
	 */
	private static final int SECTOR_STEP = 2;

	// Member varaibles
	private final View mView;
	private final SeekBar mSeek;
	private final TextView mLabel;
	private final Spinner mFilter;
	private final Spinner mSector;
	private final TresholdSelectorCallback mCallback;

	// Constructor
	public TresholdSelector(Context context, TresholdSelectorCallback callback, boolean hardware) {
		super(context, R.style.Dialog);
		this.setTitle(R.string.threshold_title);

		mCallback = callback;

		// Inflate layout and set reference
		mView = LayoutInflater.from(context).inflate(R.layout.threshold_input_layout, null);

		// Setup buttons
		Button ok = (Button) mView.findViewById(R.id.threshold_input_button_ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) mView.findViewById(R.id.threshold_input_button_cancel);
		cancel.setOnClickListener(this);

		// Setup label and bar
		mLabel = (TextView) mView.findViewById(R.id.threshold_value);
		mSeek = (SeekBar) mView.findViewById(R.id.threshold);
		mSeek.setMax(MAX_TRESHOLD);
		mSeek.setOnSeekBarChangeListener(this);

		// Filter (position 0 off, 1 on) and sectors (position times two)
		mFilter = (Spinner) mView.findViewById(R.id.filter);
		mSector = (Spinner) mView.findViewById(R.id.sector);

		// The hardware detector reads a sensor, so none of the frame settings apply to it.
		mSeek.setEnabled(!hardware);
		mLabel.setEnabled(!hardware);
		mFilter.setEnabled(!hardware);
		mSector.setEnabled(!hardware);

		// Set info text
		TextView info = (TextView) mView.findViewById(R.id.info);
		info.setText(Html.fromHtml(context.getText(hardware ? R.string.use_hardware_help : R.string.threshold_info).toString()), TextView.BufferType.SPANNABLE);

		// Shows the label for the starting position, since setProgress(0) reports no change.
		setLabel(mSeek.getProgress());

		// Set View
		this.setContentView(mView);
	}

	public void setTreshold(int treshold) {
		mSeek.setProgress(treshold);
		setLabel(mSeek.getProgress());
	}

	public void setFilter(boolean filter) {
		mFilter.setSelection(filter ? 1 : 0);
	}

	public void setSectors(int sectors) {
		mSector.setSelection(sectors / SECTOR_STEP);
	}

	/**
	 * Names the sensitivity of a threshold: the lower the threshold, the higher the sensitivity.
	 * Each quarter of the 0 to 100 range has its own name, so 20 gives very high and 60 medium.
	 */
	public static String translateProgress(Context context, int progress) {
		int name;
		if (progress < 25) {
			name = R.string.detector_sensitivity_very_high;
		} else if (progress < 50) {
			name = R.string.detector_sensitivity_high;
		} else if (progress < 75) {
			name = R.string.detector_sensitivity_medium;
		} else {
			name = R.string.detector_sensitivity_low;
		}
		return context.getString(name);
	}

	private void setLabel(int progress) {
		mLabel.setText(String.format(getContext().getString(R.string.procent_format), progress) + " " + translateProgress(getContext(), progress));
	}

	@Override
	public void onClick(View view) {

		// Check id
		if(view.getId() == R.id.threshold_input_button_ok) {
			if(mCallback != null) {
				mCallback.onOk(this, mSeek.getProgress(), mFilter.getSelectedItemPosition() == 1, mSector.getSelectedItemPosition() * SECTOR_STEP);
			}
		}
		else if(view.getId() == R.id.threshold_input_button_cancel) {
			if(mCallback != null) {
				mCallback.onCancel(this);
			}
		}

		// Both OK and Cancel close the dialog.
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setLabel(progress);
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
