package org.me.threded.execute;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask-like task: onPreExecute runs on the calling thread, doInBackground on a pooled thread
 * and onPostExecute, with its result, on the main thread. A task runs once.
 */
public abstract class Threded<Params, Progress, Result> {

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * Shared by all loaders. Once the queue is full and every thread is busy, execute throws
	 * RejectedExecutionException.
	 */
	private static final Executor mPool = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(128), new Factory());

	private final AtomicBoolean mStarted = new AtomicBoolean(false);
	private final Executor mExecutor;
	private volatile FutureTask<Result> mTask = null;

	public Threded() {
		this(mPool);
	}

	/**
	 * Runs the task on the given executor instead of the shared pool.
	 */
	protected Threded(Executor executor) {
		mExecutor = executor;
	}

	/**
	 * Throws IllegalStateException on a second call and RejectedExecutionException when the pool
	 * takes no more tasks.
	 */
	@SafeVarargs
	public final void execute(final Params... params) throws RejectedExecutionException {
		if (!mStarted.compareAndSet(false, true))
			throw new IllegalStateException("Task already executed");

		onPreExecute();

		final Handler handler = new Handler(Looper.getMainLooper());
		mTask = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				if (isCancelled()) return;
				try {
					final Result result = get();
					handler.post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					// As with AsyncTask, a failure in doInBackground ends up at the thread's
					// uncaught exception handler.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
			}
		};
		mExecutor.execute(mTask);
	}

	public final boolean isCancelled() {
		final FutureTask<Result> task = mTask;
		return task != null && task.isCancelled();
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}
}
