package org.alvivel.detector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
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
@Config(shadows = EngineRig.StandInCamera.class)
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
	}

	@After
	public void stopEngine() {
		if (Engine.getState() == 1)
			send(Active.getServiceIntent(mApp, Bundle.EMPTY));
	}

	/** Runs what the camera thread and the main thread have queued. */
	void settle() {
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idle();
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
