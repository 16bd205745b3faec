/*
 * Checks rules behind the screens without running the engine. It covers TresholdSelector's naming
 * by quarter and its label, EventStorage when closed and open, with CSV order and a failing
 * writer, and FolderSelect's one-at-a-time choice. FolderSelect's choice is dropped when a folder
 * is opened, and an archive's icon replaces its placeholder once loaded.
 */
package org.alvivel.detector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.EventStorage;
import org.me.file.holders.WorkHolder;
import org.me.file.selector.SelectorCallback;
import org.me.options.widget.TresholdSelector;
import org.me.views.FolderSelect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules behind the screens: sensitivity names, the event store, the chooser's choice. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

	@Test
	public void sensitivityNamesByQuarterAndDialogLabel() {
		Context app = RuntimeEnvironment.getApplication();
		int[] values = { 0, 24, 25, 49, 50, 74, 75, 100 };
		int[] names = { R.string.detector_sensitivity_very_high, R.string.detector_sensitivity_high,
				R.string.detector_sensitivity_medium, R.string.detector_sensitivity_low };
		// Values pair up with names[i / 2]: 0 and 24 are very high, 25 and 49 high, 50 and 74
		// medium, 75 and 100 low.
		for (int i = 0; i < values.length; i++)
			assertEquals(app.getString(names[i / 2]), TresholdSelector.translateProgress(app, values[i]));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TresholdSelector selector = new TresholdSelector(activity, null, false);
		selector.setTreshold(60);
		TextView label = (TextView) selector.findViewById(R.id.threshold_value);
		// The label is the percent followed by the quarter's name. Moving the seek bar to 10
		// rewrites it at once.
		assertEquals("60% " + app.getString(R.string.detector_sensitivity_medium), label.getText().toString());
		((SeekBar) selector.findViewById(R.id.threshold)).setProgress(10);
		assertEquals("10% " + app.getString(R.string.detector_sensitivity_very_high), label.getText().toString());
	}

	@Test
	public void eventStoreClosedFailsAndCsvIsOldestFirst() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		EventStorage storage = new EventStorage(app);
		// Before onCreate each call fails: addEvent and deleteAll return -1, retriveDatabase
		// returns null and saveDatabase returns false.
		assertEquals(-1, storage.addEvent(1L, 1));
		assertNull(storage.retriveDatabase());
		assertEquals(-1, storage.deleteAll());
		assertFalse(storage.saveDatabase(app, new StringWriter(), "yyyy"));

		storage.onCreate();
		storage.addEvent(5L, 80);
		storage.addEvent(1L, 10);
		StringWriter csv = new StringWriter();
		// The events are added out of time order but written oldest first. The pattern "'t'S"
		// gives a literal t and the milliseconds, so times 1 and 5 yield "t1" and "t5". Thresholds
		// 10 and 80 take the very-high and low names.
		assertTrue(storage.saveDatabase(app, csv, "'t'S"));
		assertEquals("\"t1\",10,\"" + app.getString(R.string.detector_sensitivity_very_high) + "\"\r\n"
				+ "\"t5\",80,\"" + app.getString(R.string.detector_sensitivity_low) + "\"\r\n", csv.toString());

		Writer broken = new Writer() {
			public void write(char[] b, int o, int l) throws IOException { throw new IOException("full"); }
			public void flush() {}
			public void close() {}
		};
		// A writer that throws IOException makes saveDatabase return false. The store is left
		// intact, so deleteAll still removes 2 rows.
		assertFalse(storage.saveDatabase(app, broken, "yyyy"));
		assertEquals(2, storage.deleteAll());
		assertEquals(0, storage.retriveDatabase().getCount());
		storage.onDestroy();
	}

	@Test
	public void chooserHandsTheCheckedFolderOneAtATime() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File one = new File(root, "one"), two = new File(root, "two");
		one.mkdirs();
		two.mkdirs();
		Files.write(new File(root, "note.txt").toPath(), new byte[] { 1 });
		// Each OK adds the chosen list and each empty choice adds null, so results.get(n) is the
		// n-th answer.
		final List<List<File>> results = new ArrayList<>();
		SelectorCallback callback = new SelectorCallback() {
			public void onItemsSelected(int id, List<File> items, Context context, LinearLayout view) {
				assertEquals(7, id);
				results.add(items);
			}
			public void onNothingSelected(int id, Context context, LinearLayout view) {
				results.add(null);
			}
		};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new FolderSelect(activity, callback).deploy(7);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.file_selector_list);
		// Folders first, by name: one, two, then the file, which has no box.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(android.view.View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.file_selector_selector).getVisibility());
		// Checking "one" and then "two" leaves only "two" chosen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.file_selector_selector).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.file_selector_selector).performClick();
		dialog.findViewById(R.id.file_selector_button_ok).performClick();
		assertEquals(List.of(two), results.get(0));

		// Opening a folder drops the choice: OK then hands the open folder.
		new FolderSelect(activity, callback).deploy(7);
		dialog = ShadowDialog.getLatestDialog();
		list = (ListView) dialog.findViewById(R.id.file_selector_list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.file_selector_selector).performClick();
		list.performItemClick(null, 0, 0);
		dialog.findViewById(R.id.file_selector_button_ok).performClick();
		assertEquals(List.of(one), results.get(1));

		// An app archive that is not installed (the app's own packed resources) shows its icon.
		Files.copy(new File("target/resources.ap_").toPath(), new File(root, "app.apk").toPath());
		new FolderSelect(activity, callback).deploy(7);
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.file_selector_list);
		ImageView icon = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.file_selector_icon);
		// Waits up to 500 rounds of 10 ms, idling the main looper, for the WorkHolder placeholder
		// to give way to the loaded icon.
		for (int i = 0; i < 500 && icon.getDrawable() instanceof WorkHolder; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(icon.getDrawable() instanceof WorkHolder);
	}
}
