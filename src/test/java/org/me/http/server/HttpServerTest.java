/*
 * Checks that ending an HttpDocument server while a request is held inside onGetFrame does not
 * stop a later server from answering. The first callback signals when it is entered and then waits
 * on a latch, so the test can end that server mid-request.
 */
package org.me.http.server;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

	private static Socket request(int port) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		return socket;
	}

	/**
	 * Binding port 0 makes the system pick a free port; the socket is closed before returning so
	 * that begin() can bind the same port.
	 */
	private static int port() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A server ended while a request waits for its frame does not keep the next one from serving. */
	@Test
	public void nextServerAnswersAfterTheLastEndedMidRequest() throws Exception {
		final CountDownLatch waiting = new CountDownLatch(1), frame = new CountDownLatch(1);
		HttpDocument last = new HttpDocument(new HttpServer.ProcessorCallback() {
			public void onRequestFrame() {}
			public byte[] onGetFrame() {
				waiting.countDown();
				try {
					frame.await();
				} catch (InterruptedException e) {
				}
				return new byte[] { 1 };
			}
		});
		int port = port();
		assertTrue(last.begin(port));
		Socket pending = request(port);
		// Waits until the first server is inside onGetFrame before ending it.
		waiting.await();
		last.end();
		HttpDocument next = new HttpDocument(new HttpServer.ProcessorCallback() {
			public void onRequestFrame() {}
			public byte[] onGetFrame() {
				return new byte[] { 2 };
			}
		});
		port = port();
		assertTrue(next.begin(port));
		// Releases the held request, and its reply is read until the connection closes before the
		// new server is checked.
		frame.countDown();
		pending.getInputStream().readAllBytes();
		assertTrue(new String(request(port).getInputStream().readAllBytes(), "ISO-8859-1").startsWith("HTTP/1.0 200"));
		next.end();
	}
}
