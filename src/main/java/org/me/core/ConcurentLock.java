package org.me.core;

/**
 * A gate a worker waits at, with a working flag the worker checks to know when to leave.
 * Starts closed and not working.
 */
public class ConcurentLock {

	private volatile boolean mWorking = false;
	private boolean mOpen = false;

	public void setWorking(boolean working) {
		mWorking = working;
	}

	public boolean isWorking() {
		return mWorking;
	}

	/**
	 * Opens the gate and wakes every waiting thread. It stays open until close().
	 */
	public synchronized void open() {
		mOpen = true;
		notifyAll();
	}

	public synchronized void close() {
		mOpen = false;
	}

	/**
	 * Waits until the gate is open; returns at once if it already is.
	 */
	public synchronized void block() {
		while (!mOpen) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Like ConditionVariable, only open() ends the wait.
			}
		}
	}

	/**
	 * Waits until the gate is open or ms milliseconds have passed.
	 */
	public synchronized void block(long ms) {
		final long end = System.currentTimeMillis() + ms;
		long left = ms;
		while (!mOpen && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				// Like ConditionVariable, only open() or the time ends the wait.
			}
			left = end - System.currentTimeMillis();
		}
	}
}
