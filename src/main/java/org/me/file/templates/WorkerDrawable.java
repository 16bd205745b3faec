package org.me.file.templates;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable set on a view while a task loads its picture. The task is held weakly,
 * so a view that is gone does not keep its task alive; a task checks that its view still holds
 * it before setting the result.
 */
public class WorkerDrawable<T> extends BitmapDrawable {

	private final WeakReference<T> mTask;

	/**
	 * Empty placeholder.
	 */
	public WorkerDrawable(T task) {
		super();
		mTask = new WeakReference<T>(task);
	}

	/**
	 * Placeholder showing the bitmap of the given drawable.
	 */
	public WorkerDrawable(T task, Resources res, BitmapDrawable bitmap) {
		super(res, bitmap.getBitmap());
		mTask = new WeakReference<T>(task);
	}

	public T getTask() {
		return mTask.get();
	}
}
