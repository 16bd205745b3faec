/*
 * A list row for one named profile, drawn from the profile_preference layout with a name, a check
 * mark, and edit and delete icons. The owner sets the name, value and default flag. Every tap goes
 * to the ProfilePreferenceInterface callback given at construction: a row tap sends the value, the
 * edit icon sends the name and value, and the delete icon sends the value.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.R;

public final class ProfilePreference extends Preference implements Constant, View.OnClickListener  {

	// Interface
	public interface ProfilePreferenceInterface {
		
		// Click events
		public void onClickPreference(String value);
		public void onEditPreference(String name, String value);
		public void onDeletePreference(String value);
	}
	
	// Member varables
	private String mName;
	private String mValue;
	private boolean mDefault = false;
	private ProfilePreferenceInterface mCallback = null;
	
	// Constructor
	public ProfilePreference(Context context, ProfilePreferenceInterface callback) {
		super(context);
		mCallback = callback;
		this.setLayoutResource(R.layout.profile_preference);
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setValue(String value) {
		mValue = value;
	}
	
	/**
	 * Compares against mValue, so setValue must be called first or this throws a
	 * NullPointerException.
	 */
	public void setDefault(String value) {
		mDefault = mValue.equals(value);
	}
	
	@Override
	protected void onClick() { 
		if(mCallback != null) {
			mCallback.onClickPreference(mValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		String value = PreferenceLoader.getPreferenceDefault(this.getContext());
		
		
		// Set title
		TextView title = (TextView) view.findViewById(R.id.name);
		title.setText(mName);			
		
		// Set check 
		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		check.setChecked(mDefault);
		
		// Edit
		ImageView edit = (ImageView) view.findViewById(R.id.edit);
		// Not focusable, so the row itself can still take clicks alongside the icon.
		edit.setFocusable(false);
		// The edit icon is hidden for the profile whose value matches the one
		// PreferenceLoader.getPreferenceDefault returns.
		if(mValue.equals(value)) {
			edit.setVisibility(View.INVISIBLE);
		}
		else {
			edit.setVisibility(View.VISIBLE);
		}
		edit.setOnClickListener(this);
		
		// Delete
		ImageView delete = (ImageView) view.findViewById(R.id.delete);
		delete.setFocusable(false);
		
		// Delete is also hidden for the checked profile, so neither of these two can be removed
		// from this row.
		if(mDefault || mValue.equals(value)) {
			delete.setVisibility(View.INVISIBLE);
		}
		else {
			delete.setVisibility(View.VISIBLE);
		}
		delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(mCallback != null) {
			switch(view.getId()) {
				case R.id.delete:
					mCallback.onDeletePreference(mValue);
					break;	
				case R.id.edit:
					mCallback.onEditPreference(mName, mValue);
					break;	
			}
		}
	}
}
