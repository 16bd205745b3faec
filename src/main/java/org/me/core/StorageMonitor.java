/*
 * Tracks whether device storage counts as available. The constructor first compares free blocks
 * with a percentage of the volume. After registerReceiver, the monitor follows the system's
 * low-storage and ok-storage broadcasts. Both paths update the flag read by isAvailableStorage and
 * fire the optional callback. A percentage of zero turns the monitor off.
 */
package org.me.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.StatFs;
import android.util.Log;

import org.me.constant.Constant;

public class StorageMonitor extends BroadcastReceiver {

	public interface StorageInterface {

		public void onLowStaorage();

		public void onOkStaorage();

	}

	private StorageInterface mStorageInterface = null;
	private boolean mAvailableStorage = true;
	private boolean mEnabled = true;

	public StorageMonitor(String path, StorageInterface callback, int procent) {
		// Clamps the percentage to 0..100, so 150 becomes 100 and -5 becomes 0, which then
		// disables monitoring.
		procent = Math.min(Math.max(procent, 0), 100);
		if (procent == 0) {
			Log.d(Constant.MOTION_DETECTOR, "Storage Limit Disabled");
			mAvailableStorage = true;
			mEnabled = false;
			return;
		}
		Log.d(Constant.MOTION_DETECTOR, "Storage Limit Set " + procent);
		mStorageInterface = callback;
		mEnabled = true;
		try {
			StatFs fs = new StatFs(path); // Free Storage
			// The cast to long comes before the multiply so a large block count times the percent
			// cannot overflow int. For example, 1000 blocks at 10 gives a limit of 100, and 100
			// free blocks is not above it, so storage is reported low and the callback fires
			// during construction.
			long limit = Math.max((long) fs.getBlockCount() * procent / 100, 0);
			long free = fs.getAvailableBlocks();
			if (free > limit) {
				mAvailableStorage = true;
			} else {
				mAvailableStorage = false;
				if (null != mStorageInterface) {
					mStorageInterface.onLowStaorage();
				}
			}
		} catch (Exception e) {
			// On failure the flag keeps its default of true.
			Log.e(Constant.MOTION_DETECTOR, "Storage Monitor Initial Exception", e);
		}
	}

	public StorageMonitor(String path, int procent) {
		this(path, null, procent);
	}

	public boolean isAvailableStorage() {
		return mAvailableStorage;
	}

	public void registerReceiver(Context context) {
		try {
			context.getApplicationContext().registerReceiver(this, getFilter());
		} catch (IllegalArgumentException e) {
			Log.e(Constant.MOTION_DETECTOR, "Register Receiver", e);
		}
	}

	public void unregisterReceiver(Context context) {
		try {
			context.getApplicationContext().unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			Log.e(Constant.MOTION_DETECTOR, "Unregister Receiver", e);
		}
	}

	private IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// When disabled the broadcasts are ignored, so isAvailableStorage stays true.
		if (mEnabled) {
			if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
				mAvailableStorage = false;
				if (mStorageInterface != null) {
					mStorageInterface.onLowStaorage();
				}
			} else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
				mAvailableStorage = true;
				if (mStorageInterface != null) {
					mStorageInterface.onOkStaorage();
				}
			}
		}
	}
}
