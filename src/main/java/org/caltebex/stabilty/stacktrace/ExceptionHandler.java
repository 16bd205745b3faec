package org.caltebex.stabilty.stacktrace;

import android.content.Context;

/**
 * Records the stack trace of an uncaught exception, then hands it to the handler that was there
 * before, which ends the app as usual.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String mApp;
	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(String app, Context context, Thread.UncaughtExceptionHandler previous) {
		mApp = app;
		mContext = context;
		mPrevious = previous;
	}

	/**
	 * Becomes the default handler of every thread. Attaching again replaces the handler rather
	 * than chaining it to itself.
	 */
	public static void atache(String app, Context context) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof ExceptionHandler)
			previous = ((ExceptionHandler) previous).mPrevious;
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(app, context.getApplicationContext(), previous));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Debuger.save(mContext, mApp, throwable);
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, throwable);
	}
}
