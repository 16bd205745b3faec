package org.me.file.templates;

import java.io.File;

/**
 * What the selector lets the user choose. Other entries are still listed, but cannot be chosen.
 */
public enum Type {

	/**
	 * Folders only.
	 */
	FOLDER {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	/**
	 * True when the entry can be chosen with this type.
	 */
	public abstract boolean accept(File file);
}
