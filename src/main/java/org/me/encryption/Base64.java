/*
 * Converts bytes to padded standard Base64 text and back. Encode turns each group of up to three
 * bytes into four characters, with '=' filling the short last group. Decode uses a lookup table
 * built once at class load and rejects text of bad length or with a bad character.
 */
package org.me.encryption;

/**
 * Base64 (RFC 4648, standard alphabet, padded, no line breaks).
 */
public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Holds the 6-bit value of each ASCII code, or -1 outside the alphabet.
	 */
	private static final int[] VALUES = new int[128];

	static {
		java.util.Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length; i++)
			VALUES[ALPHABET[i]] = i;
	}

	public static String encode(byte[] data) {
		// Four characters per three bytes, rounded up: 5 bytes give 8.
		final StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// Up to three bytes make 24 bits, written as four 6-bit characters.
			final int left = data.length - i;
			int bits = (data[i] & 0xff) << 16;
			if (left > 1) bits |= (data[i + 1] & 0xff) << 8;
			if (left > 2) bits |= data[i + 2] & 0xff;
			out.append(ALPHABET[(bits >> 18) & 0x3f]);
			out.append(ALPHABET[(bits >> 12) & 0x3f]);
			// One last byte 0x41 gives bits 0x410000, written as "QQ==".
			out.append(left > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
			out.append(left > 2 ? ALPHABET[bits & 0x3f] : '=');
		}
		return out.toString();
	}

	/**
	 * Throws IllegalArgumentException when the text is not Base64.
	 */
	public static byte[] decode(String text) {
		final int length = text.length();
		if (length % 4 != 0)
			throw new IllegalArgumentException("Bad Base64 length " + length);
		int pad = 0;
		if (length > 0 && text.charAt(length - 1) == '=') pad++;
		if (length > 1 && text.charAt(length - 2) == '=') pad++;

		// For "QQ==", pad is 2, so 4 / 4 * 3 - 2 = 1 byte.
		final byte[] out = new byte[length / 4 * 3 - pad];
		int index = 0;
		for (int i = 0; i < length; i += 4) {
			int bits = 0;
			for (int j = 0; j < 4; j++) {
				final char c = text.charAt(i + j);
				int value;
				// '=' counts as zero only in the trailing pad places; elsewhere VALUES gives -1,
				// so it is rejected.
				if (c == '=' && i + j >= length - pad) value = 0;
				else if (c < 128 && VALUES[c] >= 0) value = VALUES[c];
				else throw new IllegalArgumentException("Bad Base64 character " + c);
				bits = (bits << 6) | value;
			}
			out[index++] = (byte) (bits >> 16);
			// These checks drop the bytes that stand for padding.
			if (index < out.length) out[index++] = (byte) (bits >> 8);
			if (index < out.length) out[index++] = (byte) bits;
		}
		return out;
	}
}
