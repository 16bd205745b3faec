package org.alvivel.detector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host as a launcher does: Robolectric creates the activity that the
 * manifest's launcher intent names (Main), on a device whose storage is mounted, and this prints
 * the screen it shows: a "--" line a group, then a row a preference with its title, summary,
 * checked state, and "(disabled)" where it is locked.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static PreferenceActivity start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return (PreferenceActivity) Robolectric.buildActivity(main, launch).setup().get();
	}

	static List<String> screen(PreferenceGroup group, String indent, List<String> lines) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceCategory) {
				lines.add(indent + "-- " + p.getTitle());
				screen((PreferenceGroup) p, indent + "  ", lines);
				continue;
			}
			String state = p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? "[x] " : "[ ] ") : "";
			String summary = p.getSummary() == null || p.getSummary().length() == 0 ? "" : " - " + p.getSummary();
			lines.add(indent + state + (p.getTitle() == null ? "<" + p.getClass().getSimpleName() + ">" : p.getTitle())
					+ summary + (p.isEnabled() ? "" : " (disabled)"));
		}
		return lines;
	}

	@Test
	public void run() throws Exception {
		PreferenceActivity main = start();
		System.out.println("== " + main.getTitle() + " (" + main.getClass().getSimpleName() + ")");
		for (String line : screen(main.getPreferenceScreen(), "", new ArrayList<String>()))
			System.out.println(line);
	}
}
