package org.me.options.widget;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import org.me.constant.Constant;
import org.alvivel.detector.R;

/**
 * One extra POST field row showing its name and value. A tap goes to the callback with the row's
 * storage id.
 */
public final class PostPreference extends Preference implements Constant {

	// Interface
	public interface PostPreferenceInterface {

		// Click events
		public void onClickPreference(String id);
	}

	// Member varables
	private String mId;
	private String mName;
	private String mValue;
	private PostPreferenceInterface mCallback = null;

	// Constructor
	public PostPreference(Context context, PostPreferenceInterface callback) {
		super(context);
		mCallback = callback;
		this.setLayoutResource(R.layout.post_preference);
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setValue(String value) {
		mValue = value;
	}

	@Override
	protected void onClick() {
		if(mCallback != null) {
			mCallback.onClickPreference(mId);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Set name and value
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(mName);

		TextView value = (TextView) view.findViewById(R.id.value);
		value.setText(mValue);
	}
}
