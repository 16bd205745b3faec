package org.me.file.templates;

/**
 * How many entries the selector lets the user choose at once.
 */
public enum Mode {

	/**
	 * One entry: choosing another drops the previous choice.
	 */
	SUNGLE
}
