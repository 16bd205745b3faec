package org.me.core;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.me.constant.Constant;

/**
 * The NoMedia class, handle the creation/deletion of a file called ".nomedia"
 * that prevent media scanner to scan for media files.
 */
public class NoMedia {

	/** The nomedia file name. */
	private static final String NOMEDIA_FILE = ".nomedia";

	/**
	 * Sets the no media mode.
	 *
	 * @param context Application context.
	 * @param nomedia the nomedia folder.
	 * @param disabled true deletes the nomedia file, false creates it.
	 */
	public static void setMode(Context context, File nomedia, boolean disabled) {
		File file = new File(nomedia, NOMEDIA_FILE);
		try{
			// delete() on a missing file and createNewFile() on an existing one just return false,
			// so repeated calls are harmless. A missing folder throws, and that is logged.
			if (disabled)
				file.delete();
			else
				file.createNewFile();
		}
		catch (Exception e){
			Log.d(Constant.MOTION_DETECTOR, "Can't Create Or Delete Nomedia File " + e.getLocalizedMessage());
		}
	}
}
