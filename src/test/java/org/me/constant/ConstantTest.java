/*
 * Checks that Constant's filter keeps only the .jpg and .JPG files and that its comparator orders
 * them by modification time, newest first.
 */
package org.me.constant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConstantTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file(String name, long time) throws Exception {
		File file = folder.newFile(name);
		file.setLastModified(time);
		return file;
	}

	@Test
	public void listsOnlySavedFramesNewestFirst() throws Exception {
		File old = file("1000_1_2.jpg", 1000000L);
		File newest = file("CUSTOM.JPG", 3000000L);
		File middle = file("2000_2_2.jpg", 2000000L);
		// This is the newest file of all but is still dropped because of its extension, and the
		// directory named folder.jpg is dropped too.
		file("notes.txt", 4000000L);
		folder.newFolder("folder.jpg");

		File[] files = folder.getRoot().listFiles(Constant.mDefaultFilter);
		Arrays.sort(files, Constant.mDefaultSort);
		assertEquals(Arrays.asList(newest, middle, old), Arrays.asList(files));
	}
}
