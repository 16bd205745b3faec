package org.me.options.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import org.me.constant.Constant;
import org.alvivel.detector.R;

/**
 * Preference row with a check stored under its key. Tapping the row opens the intent set with
 * setIntent (its settings screen); toggling the check stores it and goes to the callback.
 * setEnabledClick locks only the check, so the settings stay reachable.
 */
public class CommandPreference extends Preference implements Constant, CompoundButton.OnCheckedChangeListener {

	// Interface
	public interface CommandChanged {
		// Check events
		public void onCommandChange(String key, boolean checked);
	}

	// Member varaibles
	private CommandChanged mCallback = null;
	private boolean mChecked = false;
	private boolean mEnabledClick = true;

	// Constructor
	public CommandPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWidgetLayoutResource(R.layout.command_switch);
	}

	public void setCallback(CommandChanged callback) {
		mCallback = callback;
	}

	/**
	 * Stores the check without telling the callback, so switching other rows off from the
	 * callback does not call it again.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		persistBoolean(checked);
		// Rebinds the row, which shows the check without reporting it.
		notifyChanged();
	}

	public void setEnabledClick(boolean enabled) {
		mEnabledClick = enabled;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Set Button switch
		CompoundButton button = (CompoundButton) view.findViewById(R.id.command_switch_preview);
		if(button != null) {
			// The button stays unfocusable so the row itself still receives its own click.
			button.setFocusable(false);
			// The listener is attached after setChecked, so showing the stored state on a fresh
			// view is not reported as a toggle.
			button.setOnCheckedChangeListener(null);
			button.setChecked(mChecked);
			button.setEnabled(mEnabledClick && isEnabled());
			button.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mChecked = isChecked;
		persistBoolean(isChecked);
		if(mCallback != null) {
			mCallback.onCommandChange(getKey(), isChecked);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getBoolean(index, false);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A stored check wins; without one the XML default is used and stored.
		if(restorePersistedValue) {
			mChecked = getPersistedBoolean(mChecked);
		}
		else {
			mChecked = (Boolean) defaultValue;
			persistBoolean(mChecked);
		}
	}
}
