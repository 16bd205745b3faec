/*
 * Folder picker built on Selector: it sets its own title and always deploys in folder mode with
 * Mode.SUNGLE, adding no views of its own to the layout.
 */
package org.me.views;

import android.content.Context;
import android.widget.LinearLayout;

import org.me.file.selector.Selector;
import org.me.file.selector.SelectorCallback;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;
import org.alvivel.detector.R;

public class FolderSelect extends Selector {

	public FolderSelect(Context context, SelectorCallback callback) {
		super(context, callback);
		setTitle(R.string.save_events_title);
	}

	@Override
	protected void onDeploy(Context context, LinearLayout view) {}
	
	@Override
	public void deploy(int start){
		super.deploy(start, Type.FOLDER, Mode.SUNGLE);
	}

}
