/*
 * Reports motion from a digital input pin on a IOIO board rather than from camera frames. The
 * inner Motion class opens pin 0 as an LED output and pin 1 as a pulled-down input, then polls the
 * input in onLoop. A rising edge latches a flag, which isMotion reads and clears across threads.
 * isReady lets results through only between onCreate and onDestroy.
 */
package org.me.preview.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;

import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.IOIO;
import ioio.lib.api.exception.ConnectionLostException;
import ioio.lib.util.android.IOIOHardware;

import org.me.constant.Constant;

public class MotionDetectionHardware extends DetectorInterface implements Constant {

	private final Motion mMotionHardware;
	private volatile boolean isReady = false;

	public MotionDetectionHardware(Context context) {
		super(context);
		mMotionHardware = new Motion((ContextWrapper)context);
	}

	@Override
	public void onCreate() {
		mMotionHardware.onCreate();
		isReady = true;
	}

	@Override
	public void onDestroy() {
		isReady = false;
		mMotionHardware.onDestroy();
	}

	@Override
	public boolean isMotion(final byte[] data, final int[] reference, final int width, final int height, final boolean mirror) {
		// The frame, reference, size and mirror arguments are ignored, and the result is false
		// before onCreate and after onDestroy.
		return isReady && mMotionHardware.isMotion();
	}

	private class Motion extends IOIOHardware {

		private boolean isInit = true, mState = false, isMotion = false;
		private boolean mIgnore = false;
		private DigitalOutput mLed;
		private DigitalInput mDigitalInput;

		public Motion(ContextWrapper aContext) {
			super(aContext);
		}

		@Override
		protected void onIncompatible() {

		}

		@Override
		protected void onSetup(String type, IOIO ioio)
				throws ConnectionLostException, InterruptedException {
			mLed = ioio.openDigitalOutput(0);
			mDigitalInput = ioio.openDigitalInput(1, DigitalInput.Spec.Mode.PULL_DOWN);
			// Resetting isInit makes the next onLoop run the startup blink again each time setup
			// runs.
			isInit = true;
		}

		@Override
		protected void onLoop(String type, IOIO ioio)
				throws ConnectionLostException, InterruptedException {
			if(isInit) {
				// Blink the LED on startup, then leave it on
				int count = 0;
				boolean state = true;
				// Ten writes alternate starting with on, 200 ms apart, giving about 2 s of
				// blinking before the LED is left on.
				while(count < 10) {
					SystemClock.sleep(200);
					mLed.write(state);
					if(state == false) 
						state = true;
					else
						state = false;
					count++;
				}
				SystemClock.sleep(200);
				mLed.write(true);
				isInit = false;
			}
			final boolean input = mDigitalInput.read();
			if(input) {
				// mIgnore stays true while the input is held high, so a long high pulse latches
				// isMotion once until the input drops low.
				if(mIgnore == false) {
					mIgnore = true;
					synchronized(this) {
						isMotion = true;
					}
				}
				mPercent = 100;
			} else {
				mIgnore = false;
				mPercent = 0;
			}
			// The LED is written only when the input changes, and it stays off while the input is
			// high.
			if(mState != input) {
				mState = input;
				if(mState) {
					mLed.write(false);
				} else {
					mLed.write(true);
				}
			}
		}

		/**
		 * Reading clears the flag, so each rising edge is reported once. The board's thread sets it
		 * and the detection thread reads it, so both hold the lock.
		 */
		public synchronized boolean isMotion() {
			boolean aResult = false;
			if(isMotion) {
				aResult = true;
				isMotion = false;
			}
			return aResult;
		}
	};
}
