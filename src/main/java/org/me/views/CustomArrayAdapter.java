package org.me.views;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import org.alvivel.detector.R;

/**
 * Spinner adapter showing each item's toString() in the app's spinner rows.
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T> {

	private CustomArrayAdapter(Context context, List<T> items) {
		super(context, R.layout.spinner_item, items);
		setDropDownViewResource(R.layout.spinner_dropdown);
	}

	public static <T> CustomArrayAdapter<T> createFromArray(Context context, List<T> items) {
		return new CustomArrayAdapter<T>(context, items);
	}
}
