package org.me.views;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.me.constant.Constant;
import org.me.database.EventStorage;
import org.me.options.widget.TresholdSelector;
import org.alvivel.detector.R;

/**
 * Lists the stored events, newest first, as read from EventStorage. Each item is the Cursor moved
 * to its row, so callers read the "data" and "threshold" columns from it.
 */
public class EventsAdapter extends CursorAdapter implements Constant {

	private final LayoutInflater mInflater;
	private final SimpleDateFormat mDateFormat;

	public EventsAdapter(Context context) {
		// No cursor yet and no automatic requery: updateList hands over each new cursor.
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
		mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(context.getText(R.string.event_datatime_format).toString());
	}

	/**
	 * Reads the rows again from an opened storage. The previous cursor is closed.
	 */
	public void updateList(EventStorage storage) {
		changeCursor(storage.retriveDatabase());
	}

	/**
	 * Closes the cursor, so the list must be cleared before its storage is closed.
	 */
	public void clearList() {
		changeCursor(null);
	}

	public boolean isList() {
		return getCount() > 0;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.event_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.value = (TextView) view.findViewById(R.id.value);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int threshold = cursor.getInt(cursor.getColumnIndex(EventStorage.THRESHOLD_COLUMN));
		holder.title.setText(mDateFormat.format(cursor.getLong(cursor.getColumnIndex(EventStorage.DATA_COLUMN))));
		holder.value.setText(String.format(context.getString(R.string.procent_format), threshold) + " " + TresholdSelector.translateProgress(context, threshold));
	}

	private static class ViewHolder {
		TextView title, value;
	}
}
