/*
 * Maps each constant to the algorithm name returned by value(), which HashUtils.getHash passes to
 * MessageDigest.getInstance.
 */
package org.me.encryption;

public enum HashAlgorythm
{
    MD5_ALGORITHM ( "MD5" ),
    SAH_ALGORITHM ( "SHA-512" ),
    RANDOM_ALGORITHM ( "SHA1PRNG" );

	private final String value;   
	// Constructor
	private HashAlgorythm( String algorithm ) {
	    value = algorithm;
	}

	public String value() {
	    return value;
	}
}
