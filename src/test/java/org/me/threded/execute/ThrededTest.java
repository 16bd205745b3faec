/*
 * Checks that Threded runs doInBackground on a worker thread, hands its result to onPostExecute on
 * the main looper, and refuses a second execute.
 */
package org.me.threded.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThrededTest {

	@Test
	public void runsInBackgroundThenDeliversOnTheMainThreadOnce() throws Exception {
		final AtomicReference<Thread> worker = new AtomicReference<Thread>();
		final AtomicReference<String> result = new AtomicReference<String>();
		// The first and last type arguments are the parameter and result types of doInBackground
		// and onPostExecute.
		Threded<Object, Void, String> task = new Threded<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... params) {
				worker.set(Thread.currentThread());
				return params[0] + "/" + params[1];
			}

			@Override
			protected void onPostExecute(String value) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				result.set(value);
			}
		};
		task.execute("path", 1.5f);
		// Polls for up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each time
		// so the posted onPostExecute can run.
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("path/1.5", result.get());
		// The worker thread recorded in doInBackground must not be the main thread.
		assertNotSame(Looper.getMainLooper().getThread(), worker.get());
		// A task that has already run throws IllegalStateException on a second execute.
		try {
			task.execute("again", 1f);
			fail("a task runs once");
		} catch (IllegalStateException expected) {
		}
	}
}
