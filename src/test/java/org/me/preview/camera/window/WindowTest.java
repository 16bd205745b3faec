/*
 * Checks, under Robolectric, that the exposure and preview screens drive the camera through their
 * Window views and the default shared preferences. Each test seeds preferences or camera
 * parameters, builds the activity, then fires the surface's creation by hand so the Window opens
 * camera 0. Bar drags are real touch events, with the main looper idled between them.
 */
package org.me.preview.camera.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;

import org.alvivel.detector.Exposure;
import org.alvivel.detector.Preview;
import org.alvivel.detector.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.preference.PreferenceLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {

	/**
	 * These are the same preferences the activities read, so values written here before an
	 * activity is built are what it starts with.
	 */
	private final SharedPreferences mPreferences = PreferenceLoader.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** A device with a back camera 0 creates the preview surface: the Window starts the camera. */
	private static void startCamera(View window) {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(window)).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes callbacks while handling
		// creation does not break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	/** A finger drags the bar's thumb from its middle to x. */
	private static void drag(View bar, float x) {
		float y = bar.getHeight() / 2f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// The down event lands at the bar's centre, while move and up go to x, so the thumb
			// ends at x.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, action == MotionEvent.ACTION_DOWN ? bar.getWidth() / 2f : x, y, 0));
			// Idling the main looper lets work posted by each event run before the next event is
			// sent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void exposureScreenStoresCompensationAndLock() {
		// The stand-in camera offers compensation -6..6; its exposure lock is switched on here.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("auto-exposure-lock-supported", "true");
		mPreferences.edit().putInt("exposure_compensation", 2).commit();

		Exposure activity = Robolectric.buildActivity(Exposure.class).setup().get();
		startCamera(activity.findViewById(R.id.exposure_window));
		SeekBar compensation = activity.findViewById(R.id.threshold);
		SeekBar lock = activity.findViewById(R.id.lock);
		// The camera starts with the stored value, and the screen shows it.
		assertEquals(2, parameters.getExposureCompensation());
		// Progress is compensation shifted by the lower bound, 2 - (-6) = 8 on a 0..12 bar, so
		// dragging to x 0 gives progress 0, which is -6.
		assertEquals(8, compensation.getProgress());
		assertTrue(lock.isEnabled());

		drag(compensation, 0);
		drag(lock, lock.getWidth());
		assertEquals(-6, parameters.getExposureCompensation());
		assertTrue(parameters.getAutoExposureLock());
		// The stored values are checked only after the back press.
		activity.onBackPressed();
		assertEquals(-6, mPreferences.getInt("exposure_compensation", 0));
		assertTrue(mPreferences.getBoolean("exposure_lock", false));
	}

	@Test
	public void lockIsRefusedWithoutCameraSupportAndAScreenClosesWithoutCamera() {
		Exposure exposure = Robolectric.buildActivity(Exposure.class).setup().get();
		startCamera(exposure.findViewById(R.id.exposure_window));
		// This test does not set lock support on the camera, so the Window refuses the lock.
		assertFalse(((Window) exposure.findViewById(R.id.exposure_window)).setLock(true));

		// With camera number "none", creating the preview surface finishes the screen instead of
		// opening a camera.
		mPreferences.edit().putString("camera_number", "none").commit();
		Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
		startCamera(preview.findViewById(R.id.preview_window));
		assertTrue(preview.isFinishing());
	}
}
