package org.me.preview.camera;

import android.content.Context;
import android.graphics.RectF;

import org.me.constant.Constant;

/**
 * Base setters and lifecycle hooks do nothing here; subclasses override the ones they use and must
 * implement isMotion.
 */
public abstract class DetectorInterface implements Constant {

	// Pixel Threshold
	protected int mThreshold = 20;

	// Contrast Filter Level
	protected int mContrast = 100;
	
	// Skip Detections
	protected int mHold = 0;

	// Difference (Percent)
	protected volatile int mPercent = 0;
	
	// Native Detection Counters
    protected long mDifferent, mTotal, mEmpty;

	// Last Motion State
	protected boolean mMotion = false;

	// Noise Level
	protected long mNoise = 0;
    
	// Detection Region
	protected RectF mRegion = null;

	// Context
	private final Context mContext;
	
	// Constructor
	public DetectorInterface(Context context) {
		mContext = context;
	}

	// Application Context
	protected Context getContext() {
		return mContext;
	}

	// Set Pixel Threshold Setting
	public void setThreshold(int percent) {
	}
	
	// Set Motion Filter
	public void setFilter(boolean high) {
	}

	// Set Motion Sector (Foreground Detection)
	public void setSector(int count) {
	}

	// Get Pixel Threshold Setting
	public int getThreshold() {
        return mThreshold;
    }

	// Get Percent (Difference)
	public int getPercent() {
		return mPercent;
	}

	// On Detector Create
	public void onCreate() {
	}

	// On Detector Destroy
	public void onDestroy() {
	}
	
	// Get Difference (As Percent)
	protected int percent(float dif, float total) {
		// Float division, so 25 of 200 gives 12.5, rounded to 13. A zero total gives NaN or
		// infinity, which rounds to 0 or Integer.MAX_VALUE.
		return Math.round(dif / total * 100f);
	}

	// Set Difference Proportion
	protected long divideTotal(long total) {
		// Scales the native total down, so 1000 becomes 400, truncated toward zero.
		return (long) (total / 2.5f);
	}

	// Process Motion Differences
	public abstract boolean isMotion(byte[] data, int[] reference, int width, int height, boolean mirror);
}
