/*
 * A preference row that, when tapped, asks the system to show a fixed web page through an
 * ACTION_VIEW intent.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import org.me.constant.Constant;

public final class PrivacyPreference extends Preference implements Constant {

	// Constructor
	public PrivacyPreference(Context context) {
		super(context);
	}
	
	// Constructor
	public PrivacyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onClick() {
		// Any failure, such as no installed app being able to view the address, is only logged, so
		// the tap then does nothing.
		try {
			String url = "http://www.app-site.example/privacy.html";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			this.getContext().startActivity(i);
		} 
		
		catch(Exception e) {
			Log.d(MOTION_DETECTOR, e.getLocalizedMessage());
		}
	}
}
