/*
 * Compares the project's Base64 with the JDK encoder for lengths 0 to 39, which cover every
 * remainder of length mod 3 and so every padding form. It also checks that decoding returns the
 * input. The fixed seed keeps the data the same on every run.
 */
package org.me.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesAndDecodesLikeTheJdkForEveryPadding() {
		Random random = new Random(7);
		for (int length = 0; length < 40; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			String text = Base64.encode(data);
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
			assertArrayEquals(data, Base64.decode(text));
		}
		// The Basic authorization value Post sends.
		assertEquals("dXNlcjpwYXNz", Base64.encode("user:pass".getBytes()));
	}

	@Test
	public void rejectsTextThatIsNotBase64() {
		// Wrong length, an illegal character, leading padding and excess padding must each throw
		// IllegalArgumentException.
		for (String bad : new String[] { "abc", "ab$=", "=abc", "a===" }) {
			try {
				Base64.decode(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
