/*
 * Stores an integer preference and edits it through an IntegerSelector dialog opened on click. The
 * preference stays disabled until setRange supplies the bounds. The optional end labels, dialog
 * style and unit helper are passed to each new dialog. A confirmed value is persisted as an int
 * once the change listener accepts it. When the preference is not persistent, the value, range,
 * labels, style and helper flag are kept across instance-state restores in a parcel.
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
 * A preference type that allows a user to choose an integer from a range
 */
public class IntegerSelectorPreference extends Preference implements IntegerSelector.IntegerSelectorCallback {

	/**
	 * The current value this is presenting.
	 */
	private int mValue;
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

	public IntegerSelectorPreference(Context context, AttributeSet attrs) {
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
		// A fresh dialog on each click, seeded with the stored value and current settings.
		IntegerSelector integerSelector = new IntegerSelector(getContext(), mStyle, getTitle(), mValue, mMin, mMax, mHelper, mUnitCallback, this);
		
		if ((mMinName != -1) && (mMaxName != -1)) {
			integerSelector.setNames(mMinName, mMaxName);
		}
		
		integerSelector.show();
	}
	
	/**
	 * Persists and redraws without asking the change listener, unlike onOk.
	 */
	public void forceSetValue(int value) {
		mValue = value;
		persistInt(value);
		notifyChanged();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Falls back to 0 when the attribute holds no integer.
		return a.getInt(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the persisted int wins, and mValue is used only if nothing is stored.
		if (restoreValue) {
			mValue = getPersistedInt(mValue);
		} else {
			// Otherwise the declared default becomes the value and is written out at once.
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	public void onCancel(IntegerSelector selector) {
		
	}

	@Override
	public void onOk(IntegerSelector selector, int value) {
		// A listener returning false rejects the value, leaving both the field and storage
		// unchanged.
		if (callChangeListener(value)) {
			mValue = value;
			persistInt(mValue);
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
	 * Fields are read in the same order they are written; changing one side without the other
	 * misreads the parcel. The helper flag travels as 1 or 0, and the unit callback is not part of
	 * it.
	 */
	private static class SavedState extends BaseSavedState {
		private int mValue;
		private int mStyle;
		private int mMin;
		private int mMinName;
		private int mMax;
		private int mMaxName;
		private boolean mHelper;
		
		public SavedState(Parcel source) {
			super(source);
			mValue = source.readInt();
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
			dest.writeInt(mValue);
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
