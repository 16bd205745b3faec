/*
 * Stores and reads passwords in SharedPreferences, using AES under the key held by Global whenever
 * Global reports one. setPasword encrypts, Base64-encodes and commits the value, and getPasword
 * reverses those steps, so both must see the same Global key state for a value to round-trip.
 * getKey derives a 128-bit AES key from the device's ANDROID_ID, and getCipher builds the cipher
 * that both password methods use.
 */
package org.me.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.me.constant.Constant;
import org.alvivel.detector.Global;

public class PasswordManager implements Constant {
    public static final int ENCRYPT = Cipher.ENCRYPT_MODE;
    public static final int DECRYPT = Cipher.DECRYPT_MODE;

    public static final String SAH = "SHA-512";

    /**
     * In bits: 128 / 8 gives the 16 key bytes taken in getKey.
     */
    public static final int KEY_LENGTH = 128;

    public static final String AES = "AES";

    /**
     * An empty password deletes the entry instead of storing it; password must not be null,
     * because equals is called on it.
     */
    public static void setPasword( SharedPreferences.Editor editor, String key, String password ) {
        if ( password.equals( "" ) ) {
            editor.remove( key );
        }
        else {
            byte[] pwd = null;
            try {
                Cipher cipher = getCipher( ENCRYPT );
                // Without a key the plain bytes are still Base64-encoded, which matches the
                // no-cipher branch in getPasword.
                if ( cipher != null ) pwd = cipher.doFinal( password.getBytes() );
                else pwd = password.getBytes();
            }
            catch ( Exception e ) {
                // When encryption fails pwd stays null, so the plain text is stored below without
                // Base64.
                Log.d( MOTION_DETECTOR, "Cant Encrypt Password " + e.getLocalizedMessage() );
            }

            if ( pwd != null ) editor.putString( key, Base64.encode( pwd ) );
            else editor.putString( key, password );
        }
        // commit runs for both the removal and the put, writing the change synchronously.
        editor.commit();
    }

    public static String getPasword( SharedPreferences preference, String key ) {
        // A missing entry gives "", which is returned unchanged.
        String password = preference.getString( key, "" );
        if ( password.equals( "" ) ) password = "";
        else {
            byte[] pwd = null;
            try {
                Cipher cipher = getCipher( DECRYPT );
                if ( cipher != null ) pwd = cipher.doFinal( Base64.decode( password ) );
                else pwd = Base64.decode( password );
            }
            catch ( Exception e ) {
                // If decoding or decryption throws, pwd stays null and the stored string is
                // returned as it is, matching the plain value written when encryption failed.
                Log.d( MOTION_DETECTOR, "Cant Decrypt Password " + e.getLocalizedMessage() );
            }

            // Bytes become text with the default charset, the same one getBytes() used in
            // setPasword.
            if ( pwd != null ) password = new String( pwd );
        }
        return password;
    }

    public static SecretKeySpec getKey( Context context ) {
        SecretKeySpec secretKey = null;
        // ANDROID_ID can be null, in which case no key is built and null is returned.
        String key = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
        if ( key != null ) {
            byte[] raw = null;
            // 128 / 8 = 16, so only the first 16 of the 64 digest bytes are used.
            int rawLength = KEY_LENGTH / 8;
            try {
                // The AES key is the leading bytes of the SHA-512 digest of the device id
                byte[] hash = MessageDigest.getInstance( SAH ).digest( key.getBytes() );
                raw = new byte[ rawLength ];
                System.arraycopy( hash, 0, raw, 0, rawLength );
            }
            catch ( Exception e ) {
                Log.d( MOTION_DETECTOR, "Cant Create Key " + e.getLocalizedMessage() );
            }

            // Any failure above leaves raw null, and the method then returns null.
            if ( raw != null ) secretKey = new SecretKeySpec( raw, AES );
        }
        return secretKey;
    }

    public static Cipher getCipher( int method ) {
        Cipher cipher = null;
        // With no key in Global the method returns null, and callers then fall back to unencrypted
        // bytes.
        if ( Global.isKey() ) {
            try {
                // The name "AES" alone leaves mode and padding to the provider's defaults, so
                // encryption and decryption must use the same provider and key.
                cipher = Cipher.getInstance( AES );
                cipher.init( method, Global.getKey() );
            }
            catch ( Exception e ) {
                Log.d( MOTION_DETECTOR, "Cant Create Cipher " + e.getLocalizedMessage() );
            }
        }
        return cipher;
    }
}
