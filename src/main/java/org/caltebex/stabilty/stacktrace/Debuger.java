package org.caltebex.stabilty.stacktrace;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Records stack traces in the app's own storage: one file a trace, in the "stacktrace" folder of
 * the app's files, named by the time it was recorded.
 */
public class Debuger {

	private static final String FOLDER = "stacktrace";
	private static final String EXTENSION = ".stacktrace";

	/**
	 * Records an exception that was caught.
	 */
	public static void saveException(Context context, Exception exception) {
		save(context, context.getPackageName(), exception);
	}

	/**
	 * Writes the app name, the time, the device and the stack trace. A failure is only logged.
	 */
	static void save(Context context, String app, Throwable throwable) {
		PrintWriter writer = null;
		try {
			final File folder = new File(context.getFilesDir(), FOLDER);
			folder.mkdirs();
			final long time = System.currentTimeMillis();
			final File file = File.createTempFile(time + "_", EXTENSION, folder);
			writer = new PrintWriter(new FileWriter(file));
			writer.println(app);
			writer.println(new Date(time));
			writer.println(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			throwable.printStackTrace(writer);
		} catch (Exception e) {
			Log.d(app, "Can't Save Stack Trace " + e.getLocalizedMessage());
		} finally {
			if (writer != null)
				writer.close();
		}
	}
}
