package org.me.constant;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.Locale;

/**
 * Values shared by the classes that implement it.
 */
public interface Constant {

	/** The log tag. */
	public static final String MOTION_DETECTOR = "Motion Detector";

	/** Charset of the texts sent by mail and by post. */
	public static final String CHARSET = "UTF-8";

	/**
	 * Accepts the saved frames: plain files ending in ".jpg", the only extension FrameSaver
	 * writes. Folders and other files are left out.
	 */
	public static final FileFilter mDefaultFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".jpg");
		}
	};

	/**
	 * Newest first. FrameSaver sets each file's modification time to its frame time, so this
	 * order holds whatever the names are.
	 */
	public static final Comparator<File> mDefaultSort = new Comparator<File>() {
		@Override
		public int compare(File first, File second) {
			return Long.compare(second.lastModified(), first.lastModified());
		}
	};
}
