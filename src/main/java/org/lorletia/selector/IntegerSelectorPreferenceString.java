/*
 * Works like the int preference above, but the value is kept and persisted as its decimal string.
 * The preference is disabled until setRange. Its bounds, labels, style and helper settings are
 * passed into each new IntegerSelector on click, and are parcelled only when the preference is not
 * persistent. The chosen int is converted with String.valueOf when stored and parsed with
 * Integer.valueOf when the dialog opens.
 */
package org.lorletia.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preference type that allows a user to choose an integer from a range, stored as a string
 */
public class IntegerSelectorPreferenceString extends Preference implements IntegerSelector.IntegerSelectorCallback {

	/**
	 * The current value this is presenting.
	 */
	private String mValue;
	private int mStyle = R.style.IntegerSelectorDialog;
	private int mMin;
	/**
	 * -1 means no label; the dialog shows labels only when both ends have been set.
	 */
	private int mMinName = -1;
	private int mMax;
	private int mMaxName = -1;
	private boolean mHelper = false;
	private IntegerSelector.UnitCallback mUnitCallback = null;

	public IntegerSelectorPreferenceString(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Disabled until setRange, so the dialog cannot open with bounds still at their default of
		// zero.
		setEnabled(false);
	}

	public void setRange(int min, int max) {
		mMin = min;
		mMax = max;
		setEnabled(true);
	}
	
	public void setNames(int minName, int maxName) {
		mMinName = minName;
		mMaxName = maxName;
	}
	
	public void setStyle(int style) {
		mStyle = style;
	}
	
	public void setHelper(boolean helper, IntegerSelector.UnitCallback unitCallback) {
		mHelper = helper;
		mUnitCallback = unitCallback;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}
	
	@Override
	protected void onClick() {
		// Integer.valueOf needs mValue to hold a decimal integer such as "42"; any other text, or
		// null, throws NumberFormatException here.
		IntegerSelector integerSelector = new IntegerSelector(getContext(), mStyle, getTitle(), Integer.valueOf(mValue), mMin, mMax, mHelper, mUnitCallback, this);
		
		if ((mMinName != -1) && (mMaxName != -1)) {
			integerSelector.setNames(mMinName, mMaxName);
		}
		
		integerSelector.show();
	}
	
	public void forceSetValue(int value) {
		// Persists and redraws without asking the change listener, unlike onOk.
		mValue = String.valueOf(value);
		persistString(String.valueOf(value));
		notifyChanged();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// TypedArray.getString returns null when the attribute holds no value.
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// When restoring, the persisted string wins, and the current value is used only if
			// nothing is stored.
			mValue = getPersistedString(String.valueOf(mValue));
		} else {
			// The default must be a String, as onGetDefaultValue returns; a value of another type
			// fails this cast.
			mValue = (String) defaultValue;
			persistString(mValue);
		}
	}

	@Override
	public void onCancel(IntegerSelector selector) {
		
	}

	@Override
	public void onOk(IntegerSelector selector, int value) {
		// The listener receives the Integer; only an accepted value is turned into the string that
		// is stored.
		if (callChangeListener(value)) {
			mValue = String.valueOf(value);
			persistString(mValue);
			notifyChanged();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.mValue = mValue;
		myState.mStyle = mStyle;
		myState.mMin = mMin;
		myState.mMinName = mMinName;
		myState.mMax = mMax;
		myState.mMaxName = mMaxName;
		myState.mHelper = mHelper;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Exact class match, so a state saved by the base class alone goes straight to super.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		mValue = myState.mValue;
		mStyle = myState.mStyle;
		mMin = myState.mMin;
		mMinName = myState.mMinName;
		mMax = myState.mMax;
		mMaxName = myState.mMaxName;
		mHelper = myState.mHelper;
		notifyChanged();
	}
	
	/**
	 * Written and read in the same field order, with mValue sent by writeString, which also
	 * carries null; the helper flag travels as 1 or 0.
	 */
	private static class SavedState extends BaseSavedState {
		private String mValue;
		private int mStyle;
		private int mMin;
		private int mMinName;
		private int mMax;
		private int mMaxName;
		private boolean mHelper;
		
		public SavedState(Parcel source) {
			super(source);
			mValue = source.readString();
			mStyle = source.readInt();
			mMin = source.readInt();
			mMinName = source.readInt();
			mMax = source.readInt();
			mMaxName = source.readInt();
			mHelper = source.readInt() == 1;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(mValue);
			dest.writeInt(mStyle);
			dest.writeInt(mMin);
			dest.writeInt(mMinName);
			dest.writeInt(mMax);
			dest.writeInt(mMaxName);
			dest.writeInt(mHelper ? 1 : 0);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Lets the framework rebuild the state from a parcel through the Parcel constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
