/*
 * Exercises the core helpers: NetworkThreded tasks running side by side and delivering results on
 * the main thread, the ConcurentLock gate, RepeatTask timing, stream copying and reading the Wi-Fi
 * address. The main looper runs posted work only when the test idles it, so each test drives it by
 * hand with idle() or idleFor().
 */
package org.me.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * The three network workers each wait at their gate for their service's whole life, so one
	 * waiting worker must not keep another from running; open() lets them all through.
	 */
	@Test
	public void networkWorkersWaitAtTheirGatesTogetherAndFinishOnTheMainThread() throws Exception {
		final ConcurentLock gate = new ConcurentLock();
		// Each worker counts down before it blocks, so the latch reaches zero only if all three
		// run at once; workers run one at a time would stop at the first.
		final CountDownLatch waiting = new CountDownLatch(3);
		final List<Thread> finished = new ArrayList<Thread>();
		for (int i = 0; i < 3; i++) {
			new NetworkThreded<Object, Object, Thread>() {
				@Override
				protected Thread doInBackground(Object... params) {
					waiting.countDown();
					gate.block();
					return Thread.currentThread();
				}

				@Override
				protected void onPostExecute(Thread worker) {
					assertTrue(worker != Thread.currentThread());
					finished.add(Thread.currentThread());
				}
			}.execute();
		}
		assertTrue("workers ran one after another", waiting.await(5, TimeUnit.SECONDS));
		gate.open();
		// Polls for up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so
		// that queued onPostExecute calls run.
		for (int i = 0; i < 500 && finished.size() < 3; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, finished.size());
		for (Thread thread : finished) assertSame(Looper.getMainLooper().getThread(), thread);
	}

	@Test
	public void gateWaitsForOpenOrTimeAndStaysOpenUntilClosed() throws Exception {
		ConcurentLock gate = new ConcurentLock();
		long start = System.currentTimeMillis();
		// The gate is still closed, so block(200) returns only when its timeout ends; 190 leaves
		// room for timer slack.
		gate.block(200);
		assertTrue(System.currentTimeMillis() - start >= 190);

		gate.open();
		start = System.currentTimeMillis();
		gate.block();
		// Once the gate is open, both calls return at once, so the two together stay well under
		// 1000 ms.
		gate.block(5000);
		assertTrue(System.currentTimeMillis() - start < 1000);

		gate.close();
		final ConcurentLock shared = gate;
		final CountDownLatch passed = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				shared.block();
				passed.countDown();
			}
		}).start();
		// After close() the thread stays blocked, so the latch does not reach zero within 200 ms.
		assertFalse(passed.await(200, TimeUnit.MILLISECONDS));
		gate.open();
		assertTrue(passed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void repeatTaskRunsOnTheMainThreadEachPeriodUntilStopped() {
		final List<Long> runs = new ArrayList<Long>();
		RepeatTask<List<Long>> task = new RepeatTask<List<Long>>(runs) {
			@Override
			protected void execute(List<Long> list) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				list.add(System.currentTimeMillis());
			}
		};
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// First run after a 500 ms delay, then one every 100 ms: 499 ms gives 0 runs, 500 ms gives
		// 1, and 300 ms more adds runs at 600, 700 and 800 for 4.
		task.start(500, 100);
		looper.idleFor(Duration.ofMillis(499));
		assertEquals(0, runs.size());
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(1, runs.size());
		looper.idleFor(Duration.ofMillis(300));
		assertEquals(4, runs.size());
		// Starting again restarts the timing instead of adding a second series.
		task.start(0, 100);
		looper.idleFor(Duration.ofMillis(100));
		assertEquals(6, runs.size());
		task.stop();
		looper.idleFor(Duration.ofSeconds(1));
		assertEquals(6, runs.size());
	}

	@Test
	public void copiesStreamsAndNamesTheWifiAddress() throws Exception {
		byte[] data = new byte[20000];
		// Only the last byte is nonzero, so the check below shows that the whole stream arrived.
		data[19999] = 9;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(20000, Implements.copyStream(new ByteArrayInputStream(data), out));
		assertEquals(9, out.toByteArray()[19999]);

		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setConnectionInfo(info);
		// The connection info has no address yet, so null is expected.
		assertNull(Implements.getCurentAdress(context));
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		assertEquals("192.168.1.20", Implements.getCurentAdress(context));
	}
}
