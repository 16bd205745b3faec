package org.me.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import org.me.constant.Constant;

/**
 * The Feedback class used to play a feedback tone
 */
public class Feedback {
    public final static int LOW = 1;
    public final static int NORMAL = 2;
    public final static int HIGH = 3;
    private int mToneIntensivity = 60;
    private ToneGenerator mTrack;

    /**
     * prepare the feedback signal
     *
     * @param intensity the intensivity of the signal (LOW, NORMAL or HIGH)
     */
    public void prepare(Context context, int intensity) {
        // extract intensivity, unknown values keep the current one
        switch (intensity) {
            case LOW:
                mToneIntensivity = 30;
                break;

            case NORMAL:
                mToneIntensivity = 60;
                break;

            case HIGH:
                mToneIntensivity = 90;
                break;

            default:
                break;
        }

        // all is ok, create a new tone generator
        try {
            // Release the previous generator before replacing it, so calling prepare again does
            // not keep the old native tone generator allocated.
            if (mTrack != null)
                mTrack.release();

            mTrack = getTrack();
        } catch (Exception e) {
            Log.d(Constant.MOTION_DETECTOR, "Cant Prepare Feedback " + e.getLocalizedMessage());
        }
    }

    /**
     * Release resource
     */
    public void release() {
        try {
            // If prepare never created a generator, mTrack is null here and the exception is only
            // logged.
            mTrack.release();
            mTrack = null;
        } catch (Exception e) {
            Log.d(Constant.MOTION_DETECTOR, "Cant Release Feedback " + e.getLocalizedMessage());
        }
    }

    /**
     * Run The Feedback signal
     *
     * @param isBegin selects the positive or the negative tone
     */
    public void run(boolean isBegin) {
        try {
            // A null or released generator is only logged, so run never throws.
            mTrack.startTone(isBegin ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2);
        } catch (Exception e) {
            Log.d(Constant.MOTION_DETECTOR, "Cant Run Feedback " + e.getLocalizedMessage());
        }
    }

    /**
     * Create the tone generator
     *
     * @return the tone generator on the system stream
     */
    private ToneGenerator getTrack() {
        // ToneGenerator volume runs from 0 to 100, so the three modes give 30, 60 or 90 on the
        // system stream.
        return new ToneGenerator(AudioManager.STREAM_SYSTEM, mToneIntensivity);
    }
}
