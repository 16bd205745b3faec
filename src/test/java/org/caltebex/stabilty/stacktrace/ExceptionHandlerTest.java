/*
 * Checks that the crash recorder writes one text file per uncaught exception into a "stacktrace"
 * folder under the app's files directory and then passes the exception on to the handler that was
 * installed before it. It also checks that Debuger.saveException adds a record the same way. The
 * test replaces the process-wide default handler, so the field keeps the earlier handler and
 * restore() puts it back after each test.
 */
package org.caltebex.stabilty.stacktrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	private final Thread.UncaughtExceptionHandler mSaved = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(mSaved);
	}

	private static List<String> records(Context context) throws Exception {
		List<String> texts = new ArrayList<String>();
		// listFiles returns null when the folder does not exist, for example before any record was
		// written; that case yields an empty list instead of failing.
		File[] files = new File(context.getFilesDir(), "stacktrace").listFiles();
		if (files != null)
			for (File file : files) texts.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		return texts;
	}

	@Test
	public void recordsAnUncaughtExceptionThenLetsThePreviousHandlerRun() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final List<Throwable> previous = new ArrayList<Throwable>();
		// Installed before atache so that it is the handler atache finds as the previous one; the
		// test expects it to be called exactly once even after two attaches.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				previous.add(throwable);
			}
		});
		ExceptionHandler.atache("Motion Detector", context);
		// Attached again, as each start of the app does: still one record for one crash.
		ExceptionHandler.atache("Motion Detector", context);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("camera gone");
			}
		});
		thread.start();
		// join returns only after the thread has died, and uncaught handling runs on that thread
		// before it dies, so both counts below are final.
		thread.join();

		assertEquals(1, previous.size());
		List<String> texts = records(context);
		assertEquals(1, texts.size());
		assertTrue(texts.get(0).startsWith("Motion Detector"));
		assertTrue(texts.get(0).contains("IllegalStateException: camera gone"));

		// The record from the crash above remains, so two files are expected now.
		Debuger.saveException(context, new java.io.IOException("no server"));
		texts = records(context);
		assertEquals(2, texts.size());
		assertTrue(texts.toString().contains("IOException: no server"));
	}
}
