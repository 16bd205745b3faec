/*
 * Two Robolectric tests. The first reads every resource id in the app's R class and two library R
 * classes. It checks that the packed resources name each id with the same type and entry. The
 * second starts Main through StartApp and flattens its preference screen into text lines. It
 * checks the expected rows, then feeds permission results to the activity and watches for a
 * dialog.
 */
package org.alvivel.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The packed resources against the committed R classes, and the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void packedResourcesCarryTheIdsOfTheCommittedRClasses() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> r : new Class<?>[] { R.class, org.lorletia.selector.R.class, org.caltebex.stabilty.stacktrace.R.class })
			for (Class<?> type : r.getClasses()) {
				// Styleable holds int arrays and attribute indexes rather than resource ids, so
				// getInt would not read it; it is checked by hand at the end.
				if (type.getSimpleName().equals("styleable"))
					continue;
				for (Field field : type.getFields()) {
					int id = field.getInt(null);
					String packed;
					try {
						packed = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
					} catch (Resources.NotFoundException unused) {
						continue; // an R entry that nothing uses has no resource
					}
					// A field storage_is_low in R.string must pack as "string/storage_is_low"; the
					// message names which R class failed.
					assertEquals(r.getName(), type.getSimpleName() + "/" + field.getName(), packed);
					checked++;
				}
			}
		// Keeps the test from passing when every lookup was skipped.
		assertTrue(checked > 0);
		// The styleable array must list its attributes in declared order, and its index constant
		// must point at textRes.
		assertArrayEquals(new int[] { R.attr.textRes, R.attr.showDivider }, R.styleable.contentText);
		assertEquals("textRes", res.getResourceEntryName(R.styleable.contentText[R.styleable.contentText_textRes]));
	}

	@Test
	public void mainStartsFromTheLauncherIntentAndShowsItsPreferences() throws Exception {
		PreferenceActivity main = StartApp.start();
		assertEquals(Main.class, main.getClass());
		List<String> screen = StartApp.screen(main.getPreferenceScreen(), "", new ArrayList<String>());
		// With the engine stopped the switch is free, and what hangs on an unchecked box is locked.
		assertTrue(screen.toString(), screen.contains("  Detection"));
		assertTrue(screen.toString(), screen.contains("  [ ] Save pictures"));
		assertTrue(screen.toString(), screen.contains("  Pictures per event - How many pictures are saved for each event (disabled)"));
		assertTrue(screen.toString(), screen.contains("  [ ] Play a sound"));
		assertTrue(screen.toString(), screen.contains("  Sound - The sound played on motion (disabled)"));
		assertTrue(screen.toString(), screen.contains("  Event log"));
		// Every line must keep more than four characters after trimming, so no row is blank.
		for (String line : screen)
			assertTrue(line, line.trim().length() > 4);

		// An interrupted permission request answers with empty arrays: no dialog; a denial shows one.
		Main activity = (Main) main;
		activity.onRequestPermissionsResult(Main.MY_PERMISSIONS_REQUEST, new String[0], new int[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Only the second result is a denial, and that one is enough for the dialog.
		activity.onRequestPermissionsResult(Main.MY_PERMISSIONS_REQUEST, new String[] { "c", "s" },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
