/*
 * Drives the settings screens as a user would: tapping preference rows, pressing dialog buttons
 * and picking menu items. It checks what lands in SharedPreferences, files, list adapters and
 * started intents. The helpers find a preference's row by identity in the PreferenceActivity's
 * list and idle the main looper after each action so posted work runs first. setUp clears
 * PreferenceLoader's static profile, runs AsyncTasks inline and mounts external storage, so each
 * test starts on the default profile with an existing root folder.
 */
package org.alvivel.detector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.EventStorage;
import org.me.options.widget.EmptyPreference;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.PreviewFormat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The screens, each driven as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Context app;
	SharedPreferences prefs;
	File root;

	@Before
	public void setUp() throws Exception {
		// The profile list is cached statically; each test starts from the default profile.
		Field profile = PreferenceLoader.class.getDeclaredField("mProfile");
		profile.setAccessible(true);
		profile.set(null, null);
		// AsyncTasks run on the calling thread, so loads finish before the next assertion.
		// imagesListOpenDelete swaps this out for a while and then restores it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceLoader.getDefaultSharedPreferences(app);
		// External storage is reported mounted so the screens use Environment's directory, which
		// is created here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		root.mkdirs();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int position(PreferenceActivity a, Preference p) {
		// Idles first so the adapter reflects changes just made. Rows are matched by identity, and
		// a preference not in the list raises an AssertionError.
		idle();
		ListAdapter adapter = a.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p)
				return i;
		throw new AssertionError("no row " + p);
	}

	static void click(PreferenceActivity a, Preference p) {
		ListView list = a.getListView();
		int i = position(a, p);
		// Passes a freshly built row view, with position and id both i, as a tap on that row
		// would.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	static void click(PreferenceActivity a, String key) {
		click(a, a.findPreference(key));
	}

	static View row(PreferenceActivity a, Preference p) {
		ListView list = a.getListView();
		// Builds a new view on each call, so it reflects the row's current state, not an earlier
		// one.
		return list.getAdapter().getView(position(a, p), null, list);
	}

	static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}

	/** Taps the row of the chooser's list whose name is given. */
	static void open(Dialog selector, String name) {
		// The first row whose name text matches is tapped. A missing name raises an
		// AssertionError.
		ListView list = (ListView) selector.findViewById(R.id.file_selector_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.file_selector_name)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	static String path(Dialog selector) {
		// The chooser's title shows the folder it currently lists.
		return ((TextView) selector.findViewById(R.id.title)).getText().toString();
	}

	String date(int format, long time) {
		// Applies the app's localized pattern string and formats the millisecond time in the
		// default zone and locale, as the screens are expected to.
		SimpleDateFormat date = new SimpleDateFormat();
		date.applyLocalizedPattern(app.getString(format));
		return date.format(time);
	}

	Intent chosen(android.app.Activity activity) {
		// The next started activity must be a chooser, and the intent it wraps is returned.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void thresholdDialogFromDetectorAndMain() {
		// The stored 35, filter on and 4 sectors show as bar 35, filter position 1 and sector
		// position 2.
		prefs.edit().putInt("threshold_value", 35).putBoolean("filter_mode", true).putInt("detector_setcor_count", 4).commit();
		Detector detector = Robolectric.buildActivity(Detector.class).setup().get();
		click(detector, "selectThreshold");
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.threshold);
		Spinner filter = (Spinner) dialog.findViewById(R.id.filter);
		Spinner sector = (Spinner) dialog.findViewById(R.id.sector);
		assertEquals(35, bar.getProgress());
		assertEquals(1, filter.getSelectedItemPosition());
		assertEquals(2, sector.getSelectedItemPosition());
		assertTrue(bar.isEnabled());
		bar.setProgress(60);
		filter.setSelection(0);
		sector.setSelection(5);
		// Cancel keeps the stored values despite the changed controls.
		press(dialog, R.id.threshold_input_button_cancel);
		assertEquals(35, prefs.getInt("threshold_value", 0));
		assertTrue(prefs.getBoolean("filter_mode", false));

		click(detector, "selectThreshold");
		dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.threshold)).setProgress(60);
		((Spinner) dialog.findViewById(R.id.filter)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.sector)).setSelection(5);
		press(dialog, R.id.threshold_input_button_ok);
		assertEquals(60, prefs.getInt("threshold_value", 0));
		assertFalse(prefs.getBoolean("filter_mode", true));
		// Sector position 5 is stored as 10 sectors.
		assertEquals(10, prefs.getInt("detector_setcor_count", 0));
		// The engine is told only while it runs.
		assertNull(shadowOf(detector).getNextStartedService());

		// Main's level row opens the same dialog; with the hardware detector its controls are off.
		prefs.edit().putBoolean("use_hardware", true).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, "detectView");
		dialog = ShadowDialog.getLatestDialog();
		bar = (SeekBar) dialog.findViewById(R.id.threshold);
		assertEquals(60, bar.getProgress());
		assertFalse(bar.isEnabled());
		assertFalse(dialog.findViewById(R.id.filter).isEnabled());
		assertFalse(dialog.findViewById(R.id.sector).isEnabled());
		assertEquals(app.getString(R.string.use_hardware_help), ((TextView) dialog.findViewById(R.id.info)).getText().toString());
		press(dialog, R.id.threshold_input_button_ok);
		assertEquals(60, prefs.getInt("threshold_value", 0));
		assertEquals(10, prefs.getInt("detector_setcor_count", 0));
	}

	@Test
	public void senderSwitchesOnMain() {
		// Frames are saved, so the senders' checks start enabled.
		prefs.edit().putBoolean("save_frame", true).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		String[] keys = { "upload_switch", "post_switch", "mail_switch" };
		Class<?>[] screens = { Server.class, Website.class, Mailbox.class };
		// Tapping a sender's row opens its screen, whatever its check shows.
		for (int i = 0; i < keys.length; i++) {
			click(main, keys[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		row(main, main.findPreference("upload_switch")).findViewById(R.id.command_switch_preview).performClick();
		assertTrue(prefs.getBoolean("upload_switch", false));
		row(main, main.findPreference("post_switch")).findViewById(R.id.command_switch_preview).performClick();
		assertTrue(prefs.getBoolean("post_switch", false));
		// Checking post turns upload and mail off, so only one sender is on at a time.
		assertFalse(prefs.getBoolean("upload_switch", true));
		assertFalse(prefs.getBoolean("mail_switch", true));
		CheckBox mail = (CheckBox) row(main, main.findPreference("mail_switch")).findViewById(R.id.command_switch_preview);
		assertTrue(mail.isEnabled());
		assertTrue(((CheckBox) row(main, main.findPreference("post_switch")).findViewById(R.id.command_switch_preview)).isChecked());

		// Frames not saved: the checks lock, the rows still open their screens.
		click(main, "save_frame");
		assertFalse(prefs.getBoolean("save_frame", true));
		for (String key : keys)
			assertFalse(row(main, main.findPreference(key)).findViewById(R.id.command_switch_preview).isEnabled());
		click(main, "mail_switch");
		assertEquals(Mailbox.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Detection running locks them too.
		click(main, "save_frame");
		assertTrue(row(main, main.findPreference("mail_switch")).findViewById(R.id.command_switch_preview).isEnabled());
		// Tapping the detect switch starts detection, and the idle lets the rows update.
		row(main, main.findPreference("detectSwitch")).findViewById(R.id.detect_switch_preview).performClick();
		idle();
		assertFalse(row(main, main.findPreference("mail_switch")).findViewById(R.id.command_switch_preview).isEnabled());
	}

	@Test
	public void websitePostFields() {
		Website website = Robolectric.buildActivity(Website.class).setup().get();
		// Idling lets the list load, and an empty list shows an EmptyPreference placeholder.
		idle();
		PreferenceCategory list = (PreferenceCategory) website.findPreference("list");
		assertTrue(list.getPreference(0) instanceof EmptyPreference);

		shadowOf(website).clickMenuItem(R.id.add_menu);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.post_item_name_input_text)).setText("camera");
		// A name with no value adds nothing, and the placeholder stays.
		press(dialog, R.id.post_item_input_button_ok);
		assertTrue(list.getPreference(0) instanceof EmptyPreference);

		shadowOf(website).clickMenuItem(R.id.add_menu);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.post_item_name_input_text)).setText("camera");
		((EditText) dialog.findViewById(R.id.post_item_value_input_text)).setText("hall");
		press(dialog, R.id.post_item_input_button_ok);
		assertEquals(1, list.getPreferenceCount());
		Preference field = list.getPreference(0);
		View view = row(website, field);
		assertEquals("camera", ((TextView) view.findViewById(R.id.name)).getText().toString());
		assertEquals("hall", ((TextView) view.findViewById(R.id.value)).getText().toString());

		click(website, field);
		// Declining the confirmation keeps the same row. Accepting removes it and the placeholder
		// returns.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertSame(field, list.getPreference(0));
		click(website, field);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getPreferenceCount());
		assertTrue(list.getPreference(0) instanceof EmptyPreference);
	}

	@Test
	public void eventsListDeleteExportShare() throws Exception {
		EventStorage storage = new EventStorage(app);
		storage.onCreate();
		// Two events are stored, at 1000000 and 90000000 milliseconds.
		storage.addEvent(1000000L, 20);
		storage.addEvent(90000000L, 70);
		storage.onDestroy();
		File folder = new File(root, "export");
		folder.mkdirs();

		Events events = Robolectric.buildActivity(Events.class).setup().get();
		ListView list = (ListView) events.findViewById(R.id.list);
		// The list is newest first, so position 0 holds the event with threshold 70.
		assertEquals(2, list.getAdapter().getCount());
		Cursor first = (Cursor) list.getItemAtPosition(0);
		assertEquals(70, first.getInt(first.getColumnIndex("threshold")));
		View view = list.getAdapter().getView(0, null, list);
		assertEquals(date(R.string.event_datatime_format, 90000000L), ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.value)).getText().toString().contains("70"));

		// Tapping a row shares it through a chooser, with text that starts with its date and ", ".
		list.performItemClick(view, 0, 0);
		Intent share = chosen(events);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(date(R.string.event_datatime_format, 90000000L) + ", "));

		shadowOf(events).clickMenuItem(R.id.save_menu);
		Dialog selector = ShadowDialog.getLatestDialog();
		open(selector, "export");
		press(selector, R.id.file_selector_button_ok);
		File[] csv = folder.listFiles();
		assertEquals(1, csv.length);
		List<String> lines = Files.readAllLines(csv[0].toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains(date(R.string.event_datatime_format, 1000000L)));

		shadowOf(events).clickMenuItem(R.id.delete_menu);
		// Declining keeps both rows. Accepting empties the list and shows the empty view.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(events).clickMenuItem(R.id.delete_menu);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, events.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void imagesListOpenDelete() throws Exception {
		File folder = new File(root, "frames");
		folder.mkdirs();
		// Files are listed by modified time, so "5000_3_3.jpg", modified at 5000000, is row 0.
		File older = new File(folder, "1000_1_3.jpg"), newer = new File(folder, "5000_3_3.jpg");
		Files.write(older.toPath(), new byte[] { 1 });
		Files.write(newer.toPath(), new byte[] { 1 });
		older.setLastModified(1000000L);
		newer.setLastModified(5000000L);
		prefs.edit().putString("save_folder", folder.getPath()).commit();

		ActivityController<Images> screen = Robolectric.buildActivity(Images.class).setup();
		Images images = screen.get();
		idle();
		ListView list = (ListView) images.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Back on the screen the folder is read again; rows the list asks for meanwhile are there.
		List<Runnable> loads = new ArrayList<>();
		// Loads are queued instead of run, so pause and resume start a reread while the list still
		// asks for rows. Those rows must render, and once the queued loads run the count is still
		// 2.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		screen.pause().resume();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			list.getAdapter().getView(i, null, list);
		loads.forEach(Runnable::run);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		idle();
		assertEquals(2, list.getAdapter().getCount());
		View view = list.getAdapter().getView(0, null, list);
		assertEquals(date(R.string.image_datatime_format, 5000000L), ((TextView) view.findViewById(R.id.title)).getText().toString());
		// The newer file's row is expected to show 3 in both its count and its total.
		assertEquals("3", ((TextView) view.findViewById(R.id.count)).getText().toString());
		assertEquals("3", ((TextView) view.findViewById(R.id.total)).getText().toString());
		assertNotEquals(View.VISIBLE, images.findViewById(R.id.empty).getVisibility());

		list.performItemClick(view, 0, 0);
		// Tapping a row opens the file through a chooser with its file Uri.
		Intent viewer = chosen(images);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(newer), viewer.getData());

		shadowOf(images).clickMenuItem(R.id.delete_menu);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting with confirmation removes both files and empties the list.
		assertFalse(older.exists() || newer.exists());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, images.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void folderChooserFromMain() {
		new File(root, "alpha/beta").mkdirs();
		prefs.edit().putBoolean("save_frame", true).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		click(main, "folderSelect");
		Dialog selector = ShadowDialog.getLatestDialog();
		// The chooser opens at the storage root, and ".." goes back up one level.
		assertEquals(root.getPath(), path(selector));
		open(selector, "alpha");
		assertEquals(new File(root, "alpha").getPath(), path(selector));
		open(selector, "..");
		assertEquals(root.getPath(), path(selector));
		open(selector, "alpha");
		press(selector, R.id.file_selector_button_cancel);
		assertFalse(selector.isShowing());
		// Cancel closes the chooser and stores no folder, even after moving into "alpha".
		assertNull(prefs.getString("save_folder", null));

		click(main, "folderSelect");
		selector = ShadowDialog.getLatestDialog();
		open(selector, "alpha");
		open(selector, "beta");
		press(selector, R.id.file_selector_button_ok);
		String chosen = new File(root, "alpha/beta").getPath();
		// OK stores the folder being shown, and the row's summary shows the same path.
		assertEquals(chosen, prefs.getString("save_folder", null));
		assertEquals(chosen, main.findPreference("folderSelect").getSummary().toString());
	}

	/** Adds a profile through the add menu; null copy leaves the box as it is. */
	static void addProfile(Profile profile, String name, boolean copy) {
		shadowOf(profile).clickMenuItem(R.id.add_menu);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext_input)).setText(name);
		((CheckBox) dialog.findViewById(R.id.edittext_copy)).setChecked(copy);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	static Preference profileRow(Profile profile, String name) {
		// Matches rows by their shown name and returns null when none matches.
		PreferenceCategory list = (PreferenceCategory) profile.findPreference("list");
		for (int i = 0; i < list.getPreferenceCount(); i++)
			if (name.equals(((TextView) row(profile, list.getPreference(i)).findViewById(R.id.name)).getText().toString()))
				return list.getPreference(i);
		return null;
	}

	@Test
	public void profiles() {
		prefs.edit().putInt("threshold_value", 33).commit();
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		PreferenceCategory list = (PreferenceCategory) profile.findPreference("list");
		assertEquals(1, list.getPreferenceCount());
		// The list starts with one profile row, and an empty name adds nothing.
		addProfile(profile, "", false);
		assertEquals(1, list.getPreferenceCount());
		addProfile(profile, "Night", true);
		addProfile(profile, "363", false);
		assertEquals(3, list.getPreferenceCount());
		// Its settings file is named by the name's whole MD5, leading zeros kept.
		assertTrue(PreferenceLoader.getSharedPreferencesProfiles(app).getList()
				.containsKey(PreferenceLoader.getPreference(app, "00411460f7c92d2124a67ea0f4cb5f85")));

		row(profile, profileRow(profile, "363")).findViewById(R.id.delete).performClick();
		// Deleting needs confirmation, and after it the row is gone.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(profileRow(profile, "363"));

		// Editing renames "Night" to "Day" in place.
		row(profile, profileRow(profile, "Night")).findViewById(R.id.edit).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_input)).setText("Day");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(profileRow(profile, "Night"));
		// Tapping a row makes it the chosen profile, which its check box then shows.
		click(profile, profileRow(profile, "Day"));
		assertTrue(((CheckBox) row(profile, profileRow(profile, "Day")).findViewById(R.id.check)).isChecked());

		// The chosen profile is a copy of the default; the screens now work on it alone.
		Detector detector = Robolectric.buildActivity(Detector.class).setup().get();
		click(detector, "selectThreshold");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The bar shows 33 because the profile was added as a copy of the default.
		assertEquals(33, ((SeekBar) dialog.findViewById(R.id.threshold)).getProgress());
		((SeekBar) dialog.findViewById(R.id.threshold)).setProgress(80);
		press(dialog, R.id.threshold_input_button_ok);
		assertEquals(80, PreferenceLoader.getDefaultSharedPreferences(app).getInt("threshold_value", 0));
		// The test's prefs field still holds the default's object, which keeps 33, while the
		// loader now returns the chosen profile.
		assertEquals(33, prefs.getInt("threshold_value", 0));

		profile.onBackPressed();
		// Going back from the profile screen starts Main with CHANGE_PROFILE_ACTION.
		Intent back = shadowOf(profile).getNextStartedActivity();
		assertEquals(Main.class.getName(), back.getComponent().getClassName());
		assertEquals("org.alvivel.detector.CHANGE_PROFILE_ACTION", back.getAction());
	}

	@Test
	public void detectorSizeDelayAndWait() {
		prefs.edit().putString("preview_size", new PreviewFormat(320, 240).serialize())
				.putString("start_delay", "90").putString("wait_next", "120").commit();
		Detector detector = Robolectric.buildActivity(Detector.class).setup().get();
		click(detector, "camera_size");
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner size = (Spinner) dialog.findViewById(R.id.size);
		// Two sizes are offered, with 320x240 selected. Choosing position 1 stores 640x480.
		assertEquals(2, size.getAdapter().getCount());
		assertEquals(new PreviewFormat(320, 240), size.getSelectedItem());
		size.setSelection(1);
		press(dialog, R.id.size_input_button_ok);
		assertEquals(new PreviewFormat(640, 480).serialize(), prefs.getString("preview_size", null));

		click(detector, "start_delay");
		dialog = ShadowDialog.getLatestDialog();
		TextView value = (TextView) dialog.findViewById(R.id.curent_value);
		// A start_delay of 90 seconds shows as "1m30s". Here progress 58 shows "60s", and OK
		// stores "60".
		assertEquals("1m30s", value.getText().toString());
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.selector_value);
		bar.setProgress(60 - 2);
		assertEquals("60s", value.getText().toString());
		press(dialog, R.id.integer_selector_button_ok);
		assertEquals("60", prefs.getString("start_delay", null));

		click(detector, "wait_next");
		dialog = ShadowDialog.getLatestDialog();
		// A wait_next of 120 shows as "2m".
		assertEquals("2m", ((TextView) dialog.findViewById(R.id.curent_value)).getText().toString());
	}
}
