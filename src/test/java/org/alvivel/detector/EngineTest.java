/*
 * Runs detection from the app's own entry points: Main's switch, control broadcasts and
 * ControlService, and the detection dialog. It checks what each path yields: foreground state,
 * events, saved files and store rows, sound, broadcasts, upload requests, the HTTP preview, the
 * overlay window and the IOIO board's input. The board tests reach the engine's hardware object by
 * reflection through mWindow, mDetector and mMotionHardware. They feed it dynamic proxies of the
 * IOIO interfaces and call the looper's setup, loop and disconnected on the test thread.
 */
package org.alvivel.detector;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.IOIO;
import ioio.lib.util.IOIOLooper;
import ioio.lib.util.android.IOIOHardware;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.me.database.EventStorage;
import org.me.notyfication.NotyficationIcon;
import org.me.options.widget.DetectionPreference;
import org.me.preference.PreferenceLoader;
import org.me.preference.ProfileList;
import org.me.preview.camera.CameraWindow;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Detection, each part through the app as the manifest joins it. */
public class EngineTest extends EngineRig {

	/** A clock whose sleep takes real time, as the HTTP server's frame polling expects. */
	@Implements(SystemClock.class)
	public static class SleepingClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private Main main() {
		// setup() takes Main through create, start, resume and visible, so its preferences and
		// views exist.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void mainSwitchTurnsDetectionOnAndOff() {
		Main main = main();
		main.onSwitchChanged(true);
		// The switch only asks for the service. The intent the shadow application recorded is
		// handed to start(), which builds the engine with it.
		start(shadowOf(mApp).getNextStartedService());
		assertEquals(Engine.RUNNING, Engine.getState());
		assertTrue(Engine.isWorking());
		// play_signal is disabled while detection runs and enabled again after it stops.
		assertFalse(main.findPreference("play_signal").isEnabled());
		assertNotNull(shadowOf(mEngine.get()).getLastForegroundNotification());

		main.onSwitchChanged(false);
		// forward() hands the stop intent Main started to the running engine. The engine is then
		// expected to leave the foreground and stop itself.
		forward();
		assertEquals(Engine.STOPPED, Engine.getState());
		assertFalse(Engine.isWorking());
		assertTrue(main.findPreference("play_signal").isEnabled());
		assertTrue(shadowOf(mEngine.get()).isForegroundStopped());
		assertTrue(shadowOf(mEngine.get()).isStoppedBySelf());

		// The notification icon shows again after it was hidden.
		NotyficationIcon icon = new NotyficationIcon(mApp);
		// Show, hide, show: the last call must post the notification again under the
		// R.string.service_id id.
		icon.showNotify();
		icon.hideNotify();
		icon.showNotify();
		assertNotNull(shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.service_id));
	}

	@Test
	public void movingObjectMakesEventsWithTheDialogsSettings() {
		mPrefs.edit().putInt("threshold_value", 20).putBoolean("filter_mode", true).putInt("detector_setcor_count", 4).commit();
		Main main = main();
		start();
		still(6);
		// The light goes on: the whole scene changes, which the sectors ignore
		push(frame(160, false));
		// The frame after the light change and two more still frames give no event.
		still(2);
		assertEquals(0, events());
		move();
		assertEquals(1, events());
		assertTrue(CameraWindow.getPercent() > 20);
		// Running 600 ms of the main looper lets Main show the count and the level bar.
		clock(600);
		assertEquals("1", ((TextView) main.findViewById(R.id.count)).getText().toString());
		assertTrue(((ProgressBar) main.findViewById(R.id.detector_percent)).getProgress() > 0);

		// The dialog's OK while running: a threshold the object stays below, and no sectors
		((DetectionPreference) main.findPreference("detectView")).onOk(null, 90, true, 0);
		// forward() delivers the intent the dialog's OK started, since the engine is running.
		forward();
		still(6);
		move();
		assertEquals(1, events());
		push(frame(160, false));
		// With no sectors, the whole-scene change the sectors ignored earlier now makes an event.
		assertEquals(2, events());
	}

	@Test
	public void eventSavesFramesAndTellsEveryone() throws Exception {
		// The media info gives each source a duration of 1000 so the shadow player can prepare.
		// The create listener keeps every player made, so the test can check that the first one is
		// playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		mPrefs.edit().putBoolean("save_frame", true).putString("frame_count", "3").putBoolean("save_logs", true).putBoolean("play_signal", true)
				.putBoolean("send_broadcast", true).putBoolean("upload_switch", true).commit();
		start();
		still(6);
		move();
		still(3);

		File[] files = files();
		// A frame_count of 3 gives three files after the move and three more frames. Each file
		// starts with the JPEG start-of-image bytes FF D8.
		assertEquals(3, files.length);
		for (File file : files) {
			byte[] jpeg = Files.readAllBytes(file.toPath());
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
		}
		assertEquals(Arrays.asList("1_3", "2_3", "3_3"), Arrays.stream(files).map(file -> file.getName().replaceAll("^\\d+_|\\.jpg$", "")).sorted().toList());
		// The store is opened and closed around the query, since a closed store returns null
		// instead of a cursor.
		EventStorage storage = new EventStorage(mApp);
		storage.onCreate();
		assertEquals(1, storage.retriveDatabase().getCount());
		storage.onDestroy();
		assertTrue(players.get(0).isPlaying());
		assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(intent -> "org.alvivel.detector.ACTION_DETECTOR_EVENT".equals(intent.getAction())));
		// Each saved file's path must appear as the file extra of an ADD_UPLOADER_ACTION service
		// intent. Comparing sets ignores order and duplicates.
		assertEquals(Arrays.stream(files).map(File::getPath).collect(toSet()), shadowOf(mApp).getAllStartedServices().stream()
				.filter(intent -> Upload.ADD_UPLOADER_ACTION.equals(intent.getAction())).map(intent -> intent.getStringExtra(Upload.FILE_UPLOAD_EXTRA)).collect(toSet()));
	}

	@Test
	@Config(shadows = { StandInCamera.class, StandInYuvImage.class, SleepingClock.class })
	public void previewServesTheFrameAndShowsTheWindow() throws Exception {
		int port;
		// Port 0 gets a free port, and the socket is closed again so the engine's server can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		mPrefs.edit().putBoolean("preview_frame", true).putString("preview_frame_port", String.valueOf(port)).putBoolean("preview_display", true).commit();
		ShadowSettings.setCanDrawOverlays(true);
		start();
		final int server = port;
		// The client runs on another thread because the answer comes only while frames arrive. The
		// loop pushes a frame every 20 ms, up to 200 times, until the answer is done.
		Future<byte[]> answer = Executors.newSingleThreadExecutor().submit(() -> {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server)) {
				socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(ISO_8859_1));
				return socket.getInputStream().readAllBytes();
			}
		});
		for (int i = 0; i < 200 && !answer.isDone(); i++) {
			still(1);
			Thread.sleep(20);
		}
		byte[] bytes = answer.get();
		String text = new String(bytes, ISO_8859_1);
		// The body starts after the blank line that ends the headers, and it must begin with FF
		// D8.
		int body = text.indexOf("\r\n\r\n") + 4;
		assertTrue(text.startsWith("HTTP/1.0 200"));
		assertTrue(text.contains("Content-Type: image/jpeg"));
		assertEquals((byte) 0xFF, bytes[body]);
		assertEquals((byte) 0xD8, bytes[body + 1]);

		// The preview intent adds exactly one view to the engine's window manager, and the off
		// intent removes it.
		ShadowWindowManagerImpl windows = Shadow.extract(mEngine.get().getSystemService(Context.WINDOW_SERVICE));
		send(Active.getPreviewIntent(mApp));
		assertEquals(1, windows.getViews().size());
		send(Active.getPreviewIntentOff(mApp));
		assertEquals(0, windows.getViews().size());
	}

	@Test
	public void previewLeavesOtherScreensTheirBackgroundTasks() throws Exception {
		// With port "0", the Website screen's list is filled in the background. The loop idles the
		// main looper up to 200 times, 10 ms apart, until a row appears.
		mPrefs.edit().putBoolean("preview_frame", true).putString("preview_frame_port", "0").commit();
		start();
		PreferenceGroup list = (PreferenceGroup) Robolectric.buildActivity(Website.class).setup().get().findPreference("list");
		for (int i = 0; i < 200 && list.getPreferenceCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, list.getPreferenceCount());
	}

	@Test
	public void controlActionsTurnDetectionOnWithAProfileAndOff() {
		ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(mApp);
		profiles.addProfile(mApp, "Night", false);
		PreferenceLoader.setSharedPreferencesProfiles(mApp, profiles);
		// The profile list maps settings-file keys to names, so the key for "Night" is found by
		// its value. Night's threshold of 90 keeps the object below it, and zero events shows that
		// the profile's settings were used.
		String night = profiles.getList().entrySet().stream().filter(entry -> entry.getValue().equals("Night")).map(Map.Entry::getKey).findFirst().get();
		mApp.getSharedPreferences(night, Context.MODE_PRIVATE).edit().putString("start_delay", "0").putString("preview_size", W + "x" + H)
				.putInt("detector_setcor_count", 0).putInt("threshold_value", 90).commit();
		Main main = main();

		mApp.sendBroadcast(new Intent("org.alvivel.detector.ACTION_DETECTOR_ON").putExtra("profile", "Night"));
		// Idling runs the broadcast receiver, which starts the service whose intent start() then
		// takes.
		shadowOf(Looper.getMainLooper()).idle();
		start(shadowOf(mApp).getNextStartedService());
		assertEquals(Engine.RUNNING, Engine.getState());
		assertFalse(main.findPreference("play_signal").isEnabled());
		still(6);
		move();
		assertEquals(0, events());

		Robolectric.buildService(ControlService.class, new Intent("org.alvivel.detector.ACTION_DETECTOR_OFF")).create().startCommand(0, 1);
		forward();
		assertEquals(Engine.STOPPED, Engine.getState());
		assertTrue(main.findPreference("play_signal").isEnabled());
		// The default profile was never given 90. getInt yields 20 whether the key is absent or
		// holds 20.
		assertEquals(20, PreferenceLoader.getDefaultSharedPreferences(mApp).getInt("threshold_value", 20));
	}

	@SuppressWarnings("unchecked")
	private static <T> T standIn(Class<T> type, InvocationHandler handler) {
		// Every call on the proxy goes to the handler. A method with a primitive return type fails
		// if the handler returns null for it.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's runtime class, so a field declared in a
		// superclass raises NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void risingBoardInputMakesOneEvent() throws Exception {
		mPrefs.edit().putBoolean("use_hardware", true).commit();
		start();
		boolean[] input = { false };
		// Digital outputs take writes and do nothing. Digital inputs read input[0]. Every other
		// IOIO method returns null.
		IOIO ioio = standIn(IOIO.class, (proxy, method, args) -> switch (method.getName()) {
			case "openDigitalOutput" -> standIn(DigitalOutput.class, (output, write, value) -> null);
			case "openDigitalInput" -> standIn(DigitalInput.class, (pin, read, none) -> input[0]);
			default -> null;
		});
		IOIOHardware board = (IOIOHardware) field(field(field(mEngine.get(), "mWindow"), "mDetector"), "mMotionHardware");
		// setup and loop are called here as the IOIO library's own thread would call them.
		IOIOLooper looper = board.createIOIOLooper("stand-in", null);
		looper.setup(ioio);
		looper.loop();
		still(3);
		assertEquals(0, events());
		input[0] = true;
		looper.loop();
		still(1);
		looper.loop();
		still(2);
		// Two loop passes while the input stays high still count one rising edge, so one event.
		assertEquals(1, events());
		input[0] = false;
		looper.loop();
		input[0] = true;
		// Going low and high again is a new rising edge, so a second event.
		looper.loop();
		still(1);
		assertEquals(2, events());
	}

	@Test
	public void lostBoardIsNoLongerReady() throws Exception {
		mPrefs.edit().putBoolean("use_hardware", true).commit();
		start();
		IOIOHardware board = (IOIOHardware) field(field(field(mEngine.get(), "mWindow"), "mDetector"), "mMotionHardware");
		IOIOLooper looper = board.createIOIOLooper("stand-in", null);
		// After setup with any IOIO the board reports ready. disconnected() clears it, and
		// getIOIO() then returns null.
		looper.setup(standIn(IOIO.class, (proxy, method, args) -> null));
		assertTrue(board.isIOIO());
		looper.disconnected();
		assertFalse(board.isIOIO());
		assertEquals(null, board.getIOIO());
	}
}
