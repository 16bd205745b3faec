package org.alvivel.detector;

import android.app.Application;

import javax.crypto.spec.SecretKeySpec;

import org.caltebex.stabilty.stacktrace.ExceptionHandler;
import org.me.constant.Constant;
import org.me.encryption.PasswordManager;

/**
 * Global vars
 *
 */
public class Global extends Application implements Constant
{
    /**
     * Shared by the whole process. It stays null until onCreate stores the key returned by
     * PasswordManager.
     */
    public static SecretKeySpec mKey = null;
    public String mTemporaryProfile = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The exception handler is attached before the key is loaded.
        ExceptionHandler.atache("Motion Detector", getApplicationContext());
        // The key is fetched only if none is held yet.
        if (mKey == null)
            mKey = PasswordManager.getKey(getApplicationContext());
    }

    /**
     * Key for encrypt/decrypt data
     *
     * @return SecretKeySpec
     */
    public static SecretKeySpec getKey()
    {
        return mKey;
    }

    /**
     * Check is there a key for encrypt/decrypt data
     *
     * @return boolean
     */
    public static boolean isKey()
    {
        return mKey != null;
    }

    /**
     * Set temprorary profile without updating settings
     *
     * @param profile
     */
    public void setTempraryProfile(final String profile)
    {
        mTemporaryProfile = profile;
    }

    /**
     * Return temprorary profile name
     *
     * @return String
     */
    public String getTempraryProfile()
    {
        return mTemporaryProfile;
    }

    /**
     * Remmove temporary profile
     */
    public void remTempraryProfile()
    {
        mTemporaryProfile = null;
    }

    /**
     * Is temprorary profile
     *
     * @return boolean
     */
    public boolean isTeporaryProfile()
    {
        // An empty name counts the same as no temporary profile.
        return mTemporaryProfile != null && !mTemporaryProfile.isEmpty();
    }
}
