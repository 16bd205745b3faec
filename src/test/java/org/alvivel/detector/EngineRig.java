package org.alvivel.detector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.CameraWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the Engine as the system would (started services handed to it), with Robolectric's
 * camera standing in: 160x120 NV21 frames of grey 100 go through the preview callback the engine
 * registered. A few flickering pixels stand in for sensor noise, which the detector measures
 * motion over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EngineRig.StandInCamera.class, EngineRig.StandInYuvImage.class })
public abstract class EngineRig {

	/** Robolectric's camera, remembering the one opened last. */
	@Implements(Camera.class)
	public static class StandInCamera extends ShadowCamera {
		static volatile Camera sLast;

		@Implementation
		protected static Camera open(int id) {
			return sLast = ShadowCamera.open(id);
		}
	}

	/** Robolectric's YuvImage has no JPEG encoder: the stand-in encodes the luma, as grey. */
	@Implements(YuvImage.class)
	public static class StandInYuvImage {
		@RealObject
		YuvImage mImage;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			int[] pixels = new int[rect.width() * rect.height()];
			for (int y = 0; y < rect.height(); y++)
				for (int x = 0; x < rect.width(); x++)
					pixels[y * rect.width() + x] = 0xFF000000 | 0x010101 * (mImage.getYuvData()[(rect.top + y) * mImage.getWidth() + rect.left + x] & 0xFF);
			return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	static final int W = 160, H = 120;

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	Application mApp;
	SharedPreferences mPrefs;
	ServiceController<Engine> mEngine;
	File mFolder;
	private int mCommand = 0, mFrame = 0;

	@Before
	public void rig() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceLoader.getDefaultSharedPreferences(mApp);
		mFolder = mTemp.newFolder();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		mPrefs.edit().putString("start_delay", "0").putString("preview_size", W + "x" + H).putInt("detector_setcor_count", 0)
				.putString("save_folder", mFolder.getPath()).commit();
		CameraWindow.clearEvents();
		StandInCamera.sLast = null;
	}

	@After
	public void stopEngine() {
		if (Engine.getState() == Engine.RUNNING)
			send(Active.getServiceIntent(mApp, Bundle.EMPTY));
	}

	/**
	 * Runs what the camera thread and the main thread have queued, until the engine is no longer
	 * changing (its camera thread may not be looping yet).
	 */
	void settle() {
		for (int round = 0; round < 3 || (Engine.getState() == Engine.CHANGING && round < 500); round++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					try {
						shadowOf(looper).idle();
					} catch (IllegalStateException quitting) {
					}
			shadowOf(Looper.getMainLooper()).idle();
			if (round >= 2)
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
	}

	void start(Intent intent) {
		mEngine = Robolectric.buildService(Engine.class, intent).create().startCommand(0, ++mCommand);
		settle();
	}

	void start() {
		start(Active.getServiceIntent(mApp, Bundle.EMPTY));
	}

	void send(Intent intent) {
		mEngine.withIntent(intent).startCommand(0, ++mCommand);
		settle();
	}

	/** Hands the engine intents the app has started to the engine. */
	void forward() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null)
			if (Engine.class.getName().equals(intent.getComponent().getClassName()))
				send(intent);
	}

	void clock(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	byte[] frame(int grey, boolean object) {
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, 0, W * H, (byte) grey);
		Arrays.fill(frame, W * H, frame.length, (byte) 128);
		for (int row = 30; object && row < 90; row++)
			Arrays.fill(frame, row * W + 50, row * W + 110, (byte) 220);
		for (int row = 64; row < H; row += 6)
			Arrays.fill(frame, row * W + 150, row * W + 156, (byte) (mFrame % 2 == 0 ? grey : grey + 60));
		mFrame++;
		return frame;
	}

	void push(byte[] frame) {
		((ShadowCamera) Shadow.extract(StandInCamera.sLast)).invokePreviewCallback(frame);
	}

	void still(int count) {
		while (count-- > 0)
			push(frame(100, false));
	}

	/** A motion frame: a frame for a fresh reference, one for the noise level, then the object. */
	void move() {
		still(2);
		push(frame(100, true));
	}

	int events() {
		return CameraWindow.getEvents();
	}

	File[] files() {
		File[] files = mFolder.listFiles((dir, name) -> name.endsWith(".jpg"));
		Arrays.sort(files);
		return files;
	}
}
