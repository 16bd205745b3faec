/*
 * Shows a dialog where the user picks an integer between a minimum and a maximum on a seek bar,
 * and reports the choice through a callback on OK or Cancel. The bar works in offsets from the
 * minimum: setInteger maps the range onto progress 0..max-min, and getInteger adds the minimum
 * back. When the current value is shown, minus and plus buttons step the bar by one. Holding a
 * step button repeats the step every 50 ms through a Handler until the finger lifts, and the unit
 * callback formats the value text on each change.
 */
package org.lorletia.selector;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class IntegerSelector extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, View.OnTouchListener {

	public interface IntegerSelectorCallback {
		public void onOk(IntegerSelector selector, int value);
		public void onCancel(IntegerSelector selector);
	}
	
	public interface UnitCallback {
		public String onUnit(int value);
	}
	
	private final IntegerSelectorCallback mCallback;
	private final View mView;
	private final Button mOk;
	private final Button mCancel;
	private final SeekBar mSeek;
	private final TextView mCurentValue;
	private UnitCallback mUnitCallbeck;
	private int mMin;
	private int mMax;
	/**
	 * Runs the repeat runnables on the thread that built the dialog, so each step touches the seek
	 * bar from that thread.
	 */
	private final Handler mFastHandler = new Handler();
	private boolean mFastMinusActive = false;
	private boolean mFastPlusActive = false;
	/**
	 * Steps down once and re-posts itself while the minus repeat is active; clearing the flag and
	 * removing the callback ends the chain.
	 */
	private final Runnable mMinusRunable = new Runnable() {
		@Override
		public void run() {
				mSeek.setProgress(mSeek.getProgress()-1);
				if (mFastMinusActive) {
					mFastHandler.postDelayed(mMinusRunable, 50);
				}
			}
	};

	private final Runnable mPlusRunable = new Runnable() {
		@Override
		public void run() {
				mSeek.setProgress(mSeek.getProgress()+1);
				if (mFastPlusActive) {
					mFastHandler.postDelayed(mPlusRunable, 50);
				}
			}
	};
	
	public IntegerSelector(Context context, int style, CharSequence title, int value, int min, int max, boolean showCurent, UnitCallback unitCallback, IntegerSelectorCallback callback) {
		super(context, style);
		mCallback = callback;
		
		mView = LayoutInflater.from(context).inflate(R.layout.integer_selector_layout, null);
		
		mOk = (Button) mView.findViewById(R.id.integer_selector_button_ok);
		mOk.setOnClickListener(this);
		mCancel = (Button) mView.findViewById(R.id.integer_selector_button_cancel);
		mCancel.setOnClickListener(this);
		mSeek = (SeekBar) mView.findViewById(R.id.selector_value);
		mCurentValue = (TextView) mView.findViewById(R.id.curent_value);
		
		// The bar listener and step buttons are wired only here; without showCurent,
		// onProgressChanged never runs and the buttons do nothing.
		if (showCurent) {
			mUnitCallbeck = unitCallback;
			mSeek.setOnSeekBarChangeListener(this);
			mCurentValue.setVisibility(View.VISIBLE);
			mView.findViewById(R.id.integer_selector_help_value).setVisibility(View.GONE);
			mView.findViewById(R.id.integer_selector_precision_value).setVisibility(View.VISIBLE);
			
			final Button minus = (Button) mView.findViewById(R.id.integer_selector_minis);
			minus.setOnClickListener(this);
			minus.setOnLongClickListener(this);
			minus.setOnTouchListener(this);
			final Button plus =  (Button) mView.findViewById(R.id.integer_selector_plus);
			plus.setOnClickListener(this);
			plus.setOnLongClickListener(this);
			plus.setOnTouchListener(this);
		}
		
		setTitle(title);
		setContentView(mView);
		
		setInteger(min, max, value);
	}

	public IntegerSelector(Context context, int style, CharSequence title, int value, int min, int max, IntegerSelectorCallback callback) {
		this(context, style, title, value, min, max, false, null , callback);
	}
	
	/**
	 * Takes string resource ids for the labels at the two ends of the bar.
	 */
	public void setNames(int minName, int maxName) {
		final TextView min = (TextView) findViewById(R.id.min_value);
		min.setText(minName);
		final TextView max = (TextView) findViewById(R.id.max_value);
		max.setText(maxName);
	}
	
	@Override
	public void onClick(View view) {
		// OK reports the value before dismissing; both OK and Cancel skip the callback when none
		// was given.
		if (view.getId() == R.id.integer_selector_button_ok) {
			if (mCallback != null) {
				mCallback.onOk(this, getInteger());
			}
			dismiss();
		} else if (view.getId() == R.id.integer_selector_button_cancel) {
			if (mCallback != null) {
				mCallback.onCancel(this);
			}
			dismiss();
		} else if (view.getId() == R.id.integer_selector_minis) {
			// Stepping past either end does not escape the range, because SeekBar clamps progress
			// to 0..getMax.
			mSeek.setProgress(mSeek.getProgress()-1);
		} else if (view.getId() == R.id.integer_selector_plus) {
			mSeek.setProgress(mSeek.getProgress()+1);
		}
	}

	/**
	 * Example: min 10, max 50 and value 30 give a bar maximum of 40 and progress 20; a value below
	 * min is clamped by the bar to progress 0.
	 */
	private void setInteger(int min, int max, int value) {
		mMin = min;
		mMax = max;
		mSeek.setMax(mMax-mMin);
		mSeek.setProgress(value-mMin);
		if (mUnitCallbeck != null) {
			mCurentValue.setText(mUnitCallbeck.onUnit(value));
		}
	}

	private int getInteger() {
		// Math.min keeps the result at most mMax; with min 10 and progress 20 the result is 30.
		return Math.min(mSeek.getProgress()+mMin, mMax);
	}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	// Progress is an offset, so mMin is added back before formatting; min 10 and progress 5
    	// show the text for 15.
    	mCurentValue.setText(mUnitCallbeck.onUnit(mMin+progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	// Unused
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	// Unused
    }

	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.integer_selector_minis) {
			mFastPlusActive = false;
			mFastHandler.removeCallbacks(mPlusRunable);
			mFastMinusActive = mFastHandler.postDelayed(mMinusRunable, 50);
		} else if (view.getId() == R.id.integer_selector_plus) {
			mFastMinusActive = false;
			mFastHandler.removeCallbacks(mMinusRunable);
			mFastPlusActive = mFastHandler.postDelayed(mPlusRunable, 50);
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Lifting the finger from either step button stops both repeat chains at once.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v.getId() == R.id.integer_selector_minis || v.getId() == R.id.integer_selector_plus) {
				mFastMinusActive = false;
				mFastPlusActive = false;
				mFastHandler.removeCallbacks(mMinusRunable);
				mFastHandler.removeCallbacks(mPlusRunable);
			}
		}
		// Returning false leaves the event to the button, so its own click and long-click
		// detection keeps working.
		return false;
	}
	
}
