package org.me.file.selector;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

/**
 * Result of a Selector. The id is the one given to deploy, and the layout is the selector's top
 * area with the views the subclass added in onDeploy.
 */
public interface SelectorCallback {

	/**
	 * OK was pressed; the list holds at least one entry.
	 */
	public void onItemsSelected(int id, List<File> items, Context context, LinearLayout view);

	/**
	 * The selector was cancelled.
	 */
	public void onNothingSelected(int id, Context context, LinearLayout view);
}
