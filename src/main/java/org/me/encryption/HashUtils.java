/*
 * Hashing helpers in which every variant ends in getHash, which builds a fresh MessageDigest for
 * the chosen algorithm and digests a byte array. String inputs are first turned into bytes with
 * the platform default charset. Results come back either as zero-padded lower-case hex strings or
 * as raw digest bytes, which can also be copied into a buffer the caller supplies.
 */
package org.me.encryption;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * 32 * 8 = 256, that is 32 bytes counted in bits.
	 */
	public static final int MAX_KEY_LENGTH = 32 * 8;
	/**
	 * Resolved once when the class loads, so later changes to the default charset do not affect
	 * it.
	 */
	public static final String DEFAULT_ENCODING = Charset.defaultCharset().name();
	
	public static String getMd5( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return getMd5( text.getBytes( DEFAULT_ENCODING ) );
	}
	
	public static String getMd5( byte[] data ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// BigInteger(1, ...) reads the 16-byte digest as a positive number, so no minus sign
		// appears, and %032x restores leading zero digits that BigInteger drops, giving exactly 32
		// hex characters.
		return String.format( "%032x", new BigInteger(1, getHash( data, HashAlgorythm.MD5_ALGORITHM )) );
	}
	
	public static byte[] getMd5ByteArray( byte[] key, String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return getMd5ByteArray( key, text.getBytes( DEFAULT_ENCODING ) );
	}
	
	public static byte[] getMd5ByteArray( byte[] key, byte[] data ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] hash = getHash( data, HashAlgorythm.MD5_ALGORITHM );
		// With a buffer, the 16 digest bytes go into key[0..15] and null is returned, so key must
		// hold at least 16 bytes; without one, the digest itself is returned.
		if ( key != null ) {
			System.arraycopy( hash, 0, key, 0, hash.length );
			hash = null;
		}
		return hash;
	}
	
	public static String getSah( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return getSah( text.getBytes() );
	}
	
	public static String getSah( byte[] data ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// SHA-512 yields 64 bytes, hence 128 hex digits.
		return String.format( "%0128x", new BigInteger(1, getHash( data, HashAlgorythm.SAH_ALGORITHM )) );
	}
	
	public static byte[] getSahByteArray( byte[] key , byte[] data ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
	    byte[] hash = getHash( data, HashAlgorythm.SAH_ALGORITHM );
	    // Here the buffer must hold all 64 SHA-512 bytes.
	    if ( key != null ) {
            System.arraycopy( hash, 0, key, 0, hash.length );
            hash = null;
        }
	    return hash;
	}
	
	public static byte[] getHash( String text, HashAlgorythm algorithm ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return getHash( text.getBytes( DEFAULT_ENCODING ), algorithm );
	}

	public static byte[] getHash( byte[] data, HashAlgorythm algorithm ) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// A new MessageDigest per call means no digest state is shared between calls; an
		// unsupported name raises NoSuchAlgorithmException.
		return MessageDigest.getInstance( algorithm.value() ).digest( data );
	}
}
