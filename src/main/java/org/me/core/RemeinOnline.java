package org.me.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.me.constant.Constant;

/**
 * The RemeinOnline class holds a wifi lock while any user needs the wifi to stay on
 */
public class RemeinOnline implements Constant {
    /** The atomic counter. */
    private static final AtomicInteger mLock = new AtomicInteger(0);

    /** WifiManager.WifiLock locking object */
    private static WifiManager.WifiLock mWifiLock = null;

    /**
     * Acquire wifi lock if not acquired yet, or increase lock count.
     *
     * @param context the context
     */
    public static void getLock(Context context) {
            // mLock also guards the lazy creation of mWifiLock, so concurrent first calls create
            // only one lock.
            synchronized (mLock) {
                if (mWifiLock==null){
                    WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // The high-performance mode needs API 12 or later, and older versions fall
                    // back to WIFI_MODE_FULL.
                    mWifiLock = mgr.createWifiLock(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1?WifiManager.WIFI_MODE_FULL_HIGH_PERF:WifiManager.WIFI_MODE_FULL, MOTION_DETECTOR);
                    // With reference counting off, one release() frees the lock no matter how many
                    // acquire() calls ran. The counting is left to mLock.
                    mWifiLock.setReferenceCounted(false);
                }
                // Only the step from 0 to 1 acquires the lock, so extra users just raise the
                // count.
                if (mLock.getAndIncrement() == 0) {
                    Log.d(MOTION_DETECTOR, "Acquire Online Lock");
                    mWifiLock.acquire();
                }
            }
    }

    /**
     * Decrease lock count and release the wifi lock when no user is left.
     */
    public static void leaveLock() {
        synchronized (mLock) {
            // Unmatched leaveLock calls clamp the count at zero, so the next getLock still
            // acquires.
            if (mLock.decrementAndGet() < 0) mLock.set(0);
            if (mLock.get() == 0 && mWifiLock!=null && mWifiLock.isHeld()) {
                Log.d(MOTION_DETECTOR, "Releas Online Lock");
                mWifiLock.release();
            }
        }
    }

    /**
     * Indicate if we have something locked
     * @return true, if the lock count is positive
     */
    public static boolean isLock () {
        return mLock.get() > 0;
    }
}
