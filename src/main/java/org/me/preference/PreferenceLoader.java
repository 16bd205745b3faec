/*
 * Keeps one process-wide ProfileList, loaded lazily from a serialized file in the app's files
 * directory, and uses it to choose which SharedPreferences file callers and preference screens
 * read. getDefaultSharedPreferences and setDefaultSharedPreferences load the list on first use.
 * They then swap in the temporary profile held by the Global application object when one is
 * active. setSharedPreferencesProfiles writes the list back to disk and replaces the cached copy.
 * Helpers build package-prefixed preference names, find the shared_prefs folder, copy the default
 * preference XML into a new profile and order a map by its values.
 */
package org.me.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.alvivel.detector.Global;

public class PreferenceLoader implements Constant {

	/**
	 * Maximum number of profiles; ProfileList also uses it as the initial capacity of its map.
	 */
	public static final int LIMIT = 10;

	public static final String FOLDER = "shared_prefs";
	public static final String EXTENDS = ".xml";
	public static final String PROFILE = "profile";

	public static final String DEFAULT = "preferences";
	/**
	 * Cached list shared by every static method; it stays null until a getter loads it from disk.
	 */
	private static ProfileList mProfile = null;;

	/**
	 * Computed once by getPreferenceDefault and reused after that.
	 */
	private static String mDefaulProfile;

	/**
	 * Maps the temporary profile, which Global holds by display name, back to its preference key,
	 * and falls back to result when no temporary profile is active or no entry matches. mProfile
	 * must already be loaded. If several entries share that name, the last one met in iteration
	 * wins.
	 */
	private static String chackTemporaryProfile(Context context, String result) {

		Global global = (Global) context.getApplicationContext();
		String tmp = null;
		if (global.isTeporaryProfile()) {
			String profile = global.getTempraryProfile();
			Log.d(MOTION_DETECTOR, "Try To Load Temporary Profile " + profile);
			// getList returns a fresh copy sorted by display name, so the cached map is only read
			// here.
			HashMap<String, String> list = mProfile.getList();
			for (Map.Entry<String, String> entry : list.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (value.equals(profile)) {
					tmp = key;
				}
			}
		}
		if (tmp == null)
			tmp = result;
		return tmp;
	}

	/**
	 * With no other default set, the key is the package default, for example "com.x_preferences",
	 * which opens com.x_preferences.xml.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		if (mProfile == null)
			mProfile = getProfile(context);
		String profile = chackTemporaryProfile(context, mProfile.getDefault());
		return context.getSharedPreferences(profile, Context.MODE_PRIVATE);
	}

	/**
	 * Redirects the activity's PreferenceManager so its preference screens read and write the
	 * selected profile file instead of the package default file.
	 */
	public static void setDefaultSharedPreferences(PreferenceActivity context) {
		if (mProfile == null)
			mProfile = getProfile(context);
		String profile = chackTemporaryProfile(context, mProfile.getDefault());
		PreferenceManager manager = context.getPreferenceManager();
		manager.setSharedPreferencesName(profile);
		manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
	}

	public static ProfileList getSharedPreferencesProfiles(Context context) {
		if (mProfile == null)
			mProfile = getProfile(context);
		return mProfile;
	}

	public static void setSharedPreferencesProfiles(Context context, ProfileList profile) {
		// Saves before replacing the cache; a failed save is only logged, so the in-memory list
		// still changes.
		setProfile(context, profile);
		if (!mProfile.equals(profile)) {
			mProfile = profile;
		}
	}

	/**
	 * Reports full when no list has been loaded yet, so callers cannot add profiles before the
	 * first load.
	 */
	public static boolean isSharedPreferenceLimit() {
		if (mProfile == null)
			return true;
		return mProfile.isLimit();
	}


	/**
	 * Any load failure, such as a missing file, a corrupt stream or a class mismatch, is logged
	 * and replaced by a fresh list that holds only the package default profile.
	 */
	private static ProfileList getProfile(Context context) {
		ProfileList list = null;
		try {
			list = loadProfile(context);
		} catch (Exception e) {
			Log.d(MOTION_DETECTOR, "Can't Find Profile Load Default");
		}
		// Also rejects a deserialized list whose default key is null.
		if (list == null || list.emptyDefault())
			list = new ProfileList(context);
		Log.d(MOTION_DETECTOR, "Using Profile " + list.getDefault());
		return list;
	}

	private static void setProfile(Context cContext, ProfileList profiles) {
		try {
			saveProfile(cContext, profiles);
		} catch (Exception e) {
			Log.d(MOTION_DETECTOR, "Can't Save Profile", e);
		}
	}

	/**
	 * Reads a single object written by saveProfile through Java serialization; the stream closes
	 * even when readObject throws, and the exception goes up to getProfile.
	 */
	private static ProfileList loadProfile(Context cContext) throws Exception {
		ProfileList rResult = null;
		ObjectInputStream rStream = null;

		try {
			rStream = new ObjectInputStream(new FileInputStream(getProfileFile(cContext)));
			rResult = (ProfileList) rStream.readObject();
		} finally {
			if (rStream != null) {
				rStream.close();
			}
		}
		return rResult;
	}

	private static void saveProfile(Context cContext, ProfileList rObject) throws Exception {
		File rFile = getProfileFile(cContext);
		ObjectOutputStream rStream = null;

		try {
			// The false argument truncates the file, so each save replaces the whole stored list.
			rStream = new ObjectOutputStream(new FileOutputStream(rFile, false));
			rStream.writeObject(rObject);
		} finally {
			if (rStream != null) {
				rStream.close();
			}
		}

		// Passing true as ownerOnly restricts read and write to the app's own user.
		if (rFile.exists()) {
			rFile.setReadable(true, true);
			rFile.setWritable(true, true);
		}
	}

	private static File getProfileFile(Context cContext) {
		return new File(cContext.getFilesDir(), PROFILE);
	}

	/**
	 * Package "com.x" with pref "abc" gives "com.x_abc", which serves as both the
	 * SharedPreferences name and the XML file stem.
	 */
	public static String getPreference(Context context, String pref) {
		return String.format("%s_%s", context.getPackageName(), pref);
	}

	public static String getPreferenceDefault(Context context) {
		if (mDefaulProfile == null)
			mDefaulProfile = String.format("%s_%s", context.getPackageName(),
					PreferenceLoader.DEFAULT);
		return mDefaulProfile;
	}

	/**
	 * The folder where Android keeps SharedPreferences XML files, under the app's data directory.
	 */
	public static File getPreferencesFolder(Context context) {
		return new File(context.getApplicationInfo().dataDir, FOLDER);
	}

	public static File createSharedPreferenceFile(File folder, String name) {
		return new File(folder, name.concat(EXTENDS));
	}

	/**
	 * Seeds a new profile with the default profile's settings. Returns false when the default XML
	 * does not exist yet, when the copied file is missing or when any step throws.
	 */
	public static boolean copyDefaultPreferenceFile(Context context, String name) {
		try {
			File dir = PreferenceLoader.getPreferencesFolder(context);
			File src = PreferenceLoader.createSharedPreferenceFile(dir,
					PreferenceLoader.getPreferenceDefault(context));
			File dst = PreferenceLoader.createSharedPreferenceFile(dir, name);

			if (src.exists()) {
				FileInputStream rFromStream = new FileInputStream(src);
				FileOutputStream rToStream = new FileOutputStream(dst, false);
				try {
					Implements.copyStream(rFromStream, rToStream);
				} finally {
					Implements.closeStream(rFromStream);
					Implements.closeStream(rToStream);
				}
				if (dst.exists()) {
					dst.setReadable(true, true);
					dst.setWritable(true, true);
					return true;
				}
			}
		} catch (Exception e) {
			Log.d(MOTION_DETECTOR, "Can't Copy Default Profile", e);
		}
		return false;
	}

	/**
	 * Returns a LinkedHashMap in ascending value order. Each sorted value is mapped back to its
	 * key through its index in parallel key and value lists taken from the same map copy. For
	 * example, {a=Zed, b=Amy} becomes {b=Amy, a=Zed}.
	 */
	public static HashMap<String, String> sortHashMap(HashMap<String, String> rHashmap) {
		Map<String, String> temMap = new HashMap<String, String>();
		for (String key : rHashmap.keySet()) {
			temMap.put(key, rHashmap.get(key));
		}
		List<String> mapKeys = new ArrayList<String>(temMap.keySet());
		List<String> mapValues = new ArrayList<String>(temMap.values());
		HashMap<String, String> sortedMap = new LinkedHashMap<String, String>();

		// TreeSet sorts the display names in natural String order.
		TreeSet<String> sortedSet = new TreeSet<String>(mapValues);
		Object[] sortedArray = sortedSet.toArray();
		int size = sortedArray.length;
		// Ascending sort
		for (int i = 0; i < size; i++) {
			sortedMap.put(mapKeys.get(mapValues.indexOf(sortedArray[i])),
					(String) sortedArray[i]);
		}
		return sortedMap;
	}
}
