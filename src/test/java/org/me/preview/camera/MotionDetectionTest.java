package org.me.preview.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.alvivel.detector.Preview;
import org.alvivel.detector.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The native difference and reference rules as MotionDetection uses them, on 160x120 NV21 frames
 * of grey 100 with a few flickering pixels in the right strip standing in for sensor noise (the
 * detector measures motion over that noise); and the region that the Preview screen stores.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {

	static final int W = 160, H = 120;

	private final int[] mReference = new int[W * H];
	private int mFrame = 0;

	/** A frame of the given grey, with an object of luma object at x, y (40x40), if object > 0. */
	private byte[] frame(int grey, int x, int y, int object) {
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, 0, W * H, (byte) grey);
		Arrays.fill(frame, W * H, frame.length, (byte) 128);
		for (int row = 0; row < 40 && object > 0; row++)
			Arrays.fill(frame, (y + row) * W + x, (y + row) * W + x + 40, (byte) object);
		// 60 noise pixels in columns 150..155 of the lower half, alternating between two greys
		for (int row = 64; row < 120; row += 6)
			Arrays.fill(frame, row * W + 150, row * W + 156, (byte) (mFrame % 2 == 0 ? grey : grey + 60));
		mFrame++;
		return frame;
	}

	/** A detector past its four held frames on a still scene. */
	private MotionDetection still(int sectors, boolean high) {
		MotionDetection detector = new MotionDetection(RuntimeEnvironment.getApplication());
		detector.setThreshold(10);
		detector.setSector(sectors);
		detector.setFilter(high);
		for (int i = 0; i < 8; i++)
			assertFalse(detector.isMotion(frame(100, 0, 0, 0), mReference, W, H, false));
		return detector;
	}

	@Test
	public void objectMovesStillSceneAndFreshReferenceDoNot() {
		MotionDetection detector = still(0, true);
		assertFalse(detector.isMotion(frame(100, 0, 0, 0), mReference, W, H, false));
		assertTrue(detector.isMotion(frame(100, 60, 40, 220), mReference, W, H, false));
		// The motion zeroed the reference: the next frame has none to compare with.
		assertTrue(Arrays.stream(mReference).allMatch(value -> value == 0));
		assertFalse(detector.isMotion(frame(100, 100, 70, 220), mReference, W, H, false));
		assertFalse(detector.isMotion(frame(100, 100, 70, 220), mReference, W, H, false));
		assertTrue(detector.isMotion(frame(100, 10, 10, 220), mReference, W, H, false));
	}

	@Test
	public void sectorsIgnoreAChangeOfTheWholeScene() {
		MotionDetection detector = still(4, true);
		assertFalse(detector.isMotion(frame(160, 0, 0, 0), mReference, W, H, false));
		assertFalse(detector.isMotion(frame(160, 0, 0, 0), mReference, W, H, false));
		assertTrue(detector.isMotion(frame(160, 60, 40, 40), mReference, W, H, false));

		detector = still(0, true);
		assertTrue(detector.isMotion(frame(160, 0, 0, 0), mReference, W, H, false));
	}

	@Test
	public void highFilterSeesASmallStepThatLowDoesNot() {
		MotionDetection detector = still(0, true);
		assertTrue(detector.isMotion(frame(100, 60, 40, 115), mReference, W, H, false));

		detector = still(0, false);
		assertFalse(detector.isMotion(frame(100, 60, 40, 115), mReference, W, H, false));
	}

	/** A device with a back camera 0 creates the preview surface: the Window starts the camera. */
	private static void startCamera(View window) {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(window)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void regionScreenStoresTheRegionTheDetectorWatches() {
		Preview activity = Robolectric.buildActivity(Preview.class).setup().get();
		startCamera(activity.findViewById(R.id.preview_window));
		assertEquals(View.GONE, activity.findViewById(R.id.preview_wait).getVisibility());
		// Drags the top left cursor (40 px, centred on the finger) to the middle of the screen.
		View container = activity.findViewById(R.id.selector_container);
		touch(container, MotionEvent.ACTION_DOWN, 20, 20);
		touch(container, MotionEvent.ACTION_MOVE, container.getWidth() / 2 + 20, container.getHeight() / 2 + 20);
		touch(container, MotionEvent.ACTION_UP, container.getWidth() / 2 + 20, container.getHeight() / 2 + 20);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// Only the lower right quarter (80..160 x 60..120) is watched now.
		MotionDetection detector = still(0, true);
		assertFalse(detector.isMotion(frame(100, 10, 10, 220), mReference, W, H, false));
		assertTrue(detector.isMotion(frame(100, 100, 70, 220), mReference, W, H, false));
	}
}
