/*
 * Drives the engine through EngineRig and counts the events and saved JPEG files that follow
 * pushed frames and main-looper time moved on by clock(). The tests cover the start delay and
 * suppression, the trigger's count and time window, the wait between events, time-lapse and event
 * sequences, low storage and device movement, and the saved file's quality, rotation, EXIF and
 * name. Each test commits its preferences before start() builds the service.
 */
package org.alvivel.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.me.options.widget.DetectionPreference;
import org.me.preview.camera.CameraWindow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The engine's rules for events and saved frames, and the saved frame's form. */
public class EngineRulesTest extends EngineRig {

	/**
	 * Reduces each saved name to its sequence part by stripping a leading run of digits with its
	 * underscore and the .jpg ending: "1712_1_2.jpg" gives "1_2". Sorting makes the comparison
	 * independent of the order listFiles returns.
	 */
	private String[] sequences() {
		return Arrays.stream(files()).map(file -> file.getName().replaceAll("^\\d+_|\\.jpg$", "")).sorted().toArray(String[]::new);
	}

	@Test
	public void startDelayAndSuppressionHoldEventsBack() {
		// While the start delay of 5 holds, six still frames and a move give no event and leave
		// the level INDETERMIN. Only clock(5000) moves past the delay.
		mPrefs.edit().putString("start_delay", "5").putInt("sepresion_value", 3).commit();
		start();
		still(6);
		move();
		assertEquals(DetectionPreference.INDETERMIN, CameraWindow.getPercent());
		assertEquals(0, events());
		clock(5000);
		// The first three frames are ignored, as are three after each event
		still(6);
		// Each move() pushes three frames. The first move after the delay makes event 1. The
		// second move's three frames all fall in the three ignored after that event. The third
		// move counts again, so the total reaches 2.
		move();
		assertEquals(1, events());
		move();
		assertEquals(1, events());
		move();
		assertEquals(2, events());
	}

	@Test
	public void triggerCountsSpacedMotionFramesWithinItsTime() {
		// Traced in clock() milliseconds: a move 100 ms after the first adds nothing toward the
		// count of 2, and one 600 ms after that completes it. Later, a pair 1500 ms apart does not
		// combine, and the next move 600 ms on brings the second event.
		mPrefs.edit().putString("selectTrigger", "2").putString("triggerExpire", "1").putInt("triggerSuppresion", 500).commit();
		start();
		still(6);
		move();
		clock(100);
		move();
		assertEquals(0, events());
		clock(500);
		move();
		assertEquals(1, events());
		clock(600);
		move();
		clock(1500);
		move();
		assertEquals(1, events());
		clock(600);
		move();
		assertEquals(2, events());
	}

	@Test
	public void waitNextKeepsEventsApartAndItsIntentChangesIt() {
		// With wait_next 10, a move 5000 ms after the first event is still held back. The wait
		// intent sets 2, which the 5000 ms already passed exceeds, so the next move makes event 2
		// at once.
		mPrefs.edit().putString("wait_next", "10").commit();
		start();
		still(6);
		move();
		clock(5000);
		move();
		assertEquals(1, events());
		send(Active.getWaitIntent(mApp, 2));
		move();
		assertEquals(2, events());
	}

	@Test
	public void timeLapseAndEventsSaveNumberedSequences() {
		// No frame is saved before the 5000 ms period. The one-frame time-lapse save shows as
		// "1_1", and the event's two frames show as "1_2" and "2_2".
		mPrefs.edit().putBoolean("save_frame", true).putString("frame_count", "2").putString("time_lapse", "5").commit();
		start();
		still(6);
		assertEquals(0, files().length);
		clock(5000);
		still(1);
		assertEquals(1, files().length);
		move();
		still(1);
		// The period counts from the last saved frame
		clock(3000);
		// Only 3000 ms have passed since the event's frames, so nothing new is saved. clock(2000)
		// below completes the period, and the fourth file appears.
		still(1);
		assertEquals(Arrays.asList("1_1", "1_2", "2_2"), Arrays.asList(sequences()));
		clock(2000);
		still(1);
		assertEquals(4, files().length);
	}

	@Test
	public void lowStorageStopsSavingAndMovementSuspendsEvents() {
		// The accelerometer is added before start() so it is in the SensorManager when the engine
		// runs. The settle() after each broadcast runs the queued receivers before the next
		// frames.
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		mPrefs.edit().putBoolean("save_frame", true).putInt("protect_storage", 1).putBoolean("movement_suspend", true).commit();
		start();
		still(6);
		mApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		settle();
		move();
		assertEquals(1, events());
		// While storage is low, the event is still counted but no file is written. After the
		// storage-OK broadcast, saving resumes.
		assertEquals(0, files().length);
		mApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
		settle();
		move();
		assertEquals(2, events());
		assertEquals(1, files().length);

		// A reading of 9, 9, 9 on the accelerometer suspends events, so the following move leaves
		// the count at 2.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 9, 9, 9 }).build());
		move();
		assertEquals(2, events());
	}

	@Test
	public void savedFrameHasItsQualityRotationExifAndName() throws Exception {
		// The custom_format is a SimpleDateFormat pattern with a quoted literal, so the name is
		// "shot" followed by eight date digits.
		mPrefs.edit().putBoolean("save_frame", true).putString("image_quality", "50").putBoolean("do_rotate", true)
				.putBoolean("do_exif", true).putString("custom_format", "'shot'yyyyMMdd").commit();
		start();
		still(6);
		move();
		File[] files = files();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("shot\\d{8}\\.jpg"));
		assertNotNull(new ExifInterface(files[0].getPath()).getAttribute(ExifInterface.TAG_DATETIME));
		// The first luminance quantiser: 16 at quality 50, 1 at quality 100
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		// Scans for the JPEG DQT marker FF DB. Offset 5 is the first table entry, after two marker
		// bytes, two length bytes and one precision/id byte.
		int table = 0;
		while (!(jpeg[table] == (byte) 0xFF && jpeg[table + 1] == (byte) 0xDB))
			table++;
		assertEquals(16, jpeg[table + 5]);
		// The camera's 90 degrees turn the frame upright
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(files[0].getPath(), bounds);
		// The 160x120 frame is saved 120 wide and 160 high.
		assertEquals(H, bounds.outWidth);
		assertEquals(W, bounds.outHeight);
	}
}
