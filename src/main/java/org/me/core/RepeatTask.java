package org.me.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute on the main thread every period, after a first delay, until stop().
 */
public abstract class RepeatTask<T> {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final T mObject;
	private int mPeriod;

	private final Runnable mRunner = new Runnable() {
		@Override
		public void run() {
			// The next run is posted first, so a stop() made inside execute holds.
			mHandler.postDelayed(this, mPeriod);
			execute(mObject);
		}
	};

	public RepeatTask(T object) {
		mObject = object;
	}

	/**
	 * Delay and period in ms. Starting again restarts the timing.
	 */
	public void start(int delay, int period) {
		stop();
		mPeriod = period;
		mHandler.postDelayed(mRunner, delay);
	}

	public void stop() {
		mHandler.removeCallbacks(mRunner);
	}

	protected abstract void execute(T object);
}
