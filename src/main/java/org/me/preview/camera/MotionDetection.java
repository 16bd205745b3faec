package org.me.preview.camera;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import org.me.constant.Constant;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.Preview;

public class MotionDetection extends DetectorInterface implements Constant {

	// Load Native Detector Library
	static {
		// If loading fails, the class still initialises, but each native call then throws
		// UnsatisfiedLinkError, which only setFilter catches.
		try {
			System.loadLibrary("detector");
		} catch (UnsatisfiedLinkError e) {
			Log.d(MOTION_DETECTOR, "Faild To Load Detector Sector Library " + e.getLocalizedMessage());
		}
	}
	
	// Native Interaction
	private static native void prepare( int contrast );
	private static native long different();
	private static native long total();
	private static native long empty();
	private static native void detector(byte[] bytes, int[] data, int x0, int y0, int x1, int y1, int width, int height, int threshold, int contrast, int sectors);

    // Foreground Detections
    private int mSectors = 0;

    // Constructor
    public MotionDetection(Context context) {
        super(context);
    }

    // Set Pixel Threshold Level (1-100)
    @Override
    public void setThreshold(int percent) {
        // Clamped, so 0 becomes 1 and 150 becomes 100.
        mThreshold = Math.min(Math.max(percent, 1), 100);
    }

    // Set Motion Filter (High Or Low Contrast)
    @Override
    public void setFilter(boolean high) {
        // For the next four frames the native pass still runs, but its counters are not read and
        // no motion is reported.
        mHold = 4;
        if (high) {
            mContrast = 100;
        } else {
            mContrast = 1;
        }
        try {
            MotionDetection.prepare(mContrast);
            Log.d(MOTION_DETECTOR, "Prepare Filter");
        } catch (UnsatisfiedLinkError e) {
            Log.d(MOTION_DETECTOR, "Faild To Prepare Filter " + e.getLocalizedMessage());
        }
    }

    // Set Foreground Sector Count (0-10)
    @Override
    public void setSector(int count) {
        mSectors = Math.min(Math.max(count, 0), 10);
    }

    // Process Motion Pattern
    @Override
    public boolean isMotion(byte[] data, int[] reference, int width, int height, boolean mirror) {
        // The region is fetched once, on the first frame, and kept even if width, height or mirror
        // change later.
        if (mRegion == null)
            mRegion = Preview.getRegion(PreferenceLoader.getDefaultSharedPreferences(getContext()), width, height, mirror);
        MotionDetection.detector(data, reference, (int) mRegion.left, (int) mRegion.top, (int) mRegion.right, (int) mRegion.bottom, width, height, 20, mContrast, mSectors);
        // Skip Detections While Held
        if (mHold > 0) {
            --mHold;
            return false;
        } else {
            mDifferent = different();
            mTotal = divideTotal(total());
            mEmpty = empty();
            // The noise baseline starts at the first count and drops to any lower count at once.
            if( mNoise == 0 || mNoise > mDifferent ) mNoise = mDifferent;
            // Only the excess over the baseline counts. It is capped at mTotal, so a positive
            // total keeps the percent within 0 to 100.
            mPercent = percent( Math.min(Math.abs(mDifferent - mNoise), mTotal), mTotal );
            mMotion = mPercent > mThreshold && mEmpty > 0;
            // On motion, reference is cleared and the baseline is left unchanged. Quiet frames blend in
            // 10% of the new count, so 500 over 300 gives 320.
            if( mMotion ) Arrays.fill(reference, 0);
            else mNoise = (long) (0.1f * mDifferent + 0.9f * mNoise);
        }
        return mMotion;
    }

}
