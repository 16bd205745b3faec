/*
 * Serializable record of profiles: a map from preference key to display name, plus the key of the
 * default profile. PreferenceLoader stores it on disk and reads profile keys from it. It starts
 * with the package default profile. addProfile derives new keys from a hash of the name and stops
 * at LIMIT entries, while remProfile also deletes the profile's XML file.
 */
package org.me.preference;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.me.encryption.HashUtils;
import org.alvivel.detector.R;

public final class ProfileList implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Key is the package-prefixed preference name; value is the name shown to the user.
	 */
	private final HashMap<String, String> mList = new HashMap<String, String>(
			PreferenceLoader.LIMIT);

	private String mDefault;

	public ProfileList(Context context) {
		mList.put(PreferenceLoader.getPreferenceDefault(context),
				context.getString(R.string.profile_default));
		mDefault = PreferenceLoader.getPreferenceDefault(context);
	}

	public String getDefault() {
		return mDefault;
	}

	public boolean emptyDefault() {
		return mDefault == null;
	}

	public void setDefault(String name) {
		mDefault = name;
	}

	public HashMap<String, String> getList() {
		// Returns a sorted copy, so changes to the result do not reach mList.
		return PreferenceLoader.sortHashMap(mList);
	}

	public boolean isLimit() {
		return (mList.size() >= PreferenceLoader.LIMIT);
	}

	/**
	 * Builds the key from getMd5 of the name, or from the raw name if hashing throws. Adds the
	 * profile only when the name and key are both unused, no XML file exists for that key, and the
	 * limit is not reached. A failed copy does not change the result.
	 */
	public boolean addProfile(Context context, String name, boolean copy) {
		boolean isPass = false;
		String pref;
		try {
			pref = PreferenceLoader.getPreference(context, HashUtils.getMd5(name));
		} catch (Exception e) {
			pref = PreferenceLoader.getPreference(context, name);
		}

		File dir = PreferenceLoader.getPreferencesFolder(context);
		if (!mList.containsValue(name) && !mList.containsKey(pref)
				&& !PreferenceLoader.createSharedPreferenceFile(dir, pref).exists()
				&& !isLimit()) {
			mList.put(pref, name);
			if (copy)
				PreferenceLoader.copyDefaultPreferenceFile(context, pref);
			isPass = true;
		}
		return isPass;
	}

	/**
	 * Takes a key, not a display name. The package default key is never removed, and mDefault is
	 * left unchanged.
	 */
	public void remProfile(Context context, String name) {
		if (!name.equals(PreferenceLoader.getPreferenceDefault(context))) {
			File rFile = PreferenceLoader.createSharedPreferenceFile(
					PreferenceLoader.getPreferencesFolder(context), name);
			if (rFile.exists()) {
				rFile.delete();
			}
			mList.remove(name);
		}
	}

	/**
	 * Renames the display name under key org. Fails when org is unknown or when any profile
	 * already uses the new name, including org itself.
	 */
	public boolean editProfile(Context context, String org, String name) {
		boolean isPass = false;
		if (!mList.containsValue(name) && mList.containsKey(org)) {
			mList.put(org, name);
			isPass = true;
		}
		return isPass;
	}

	@Override
	public String toString() {
		return ("ProfileList{" + "Default=" + mDefault + ", List=" + mList + '}');
	}

	/**
	 * Uses the same two fields as equals, so lists that compare equal also hash equal.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 37 * hash + ((mDefault != null) ? mDefault.hashCode() : 0);
		hash = 37 * hash + ((mList != null) ? mList.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object rObject) {
		boolean isEqual = false;

		if ((rObject != null) && (this.getClass() == rObject.getClass())) {
			final ProfileList rCompare = (ProfileList) rObject;

			isEqual = ((mDefault == null) ? (rCompare.mDefault == null)
					: mDefault.equals(rCompare.mDefault));

			isEqual &= ((mList == rCompare.mList)
					|| ((mList != null) && mList.equals(rCompare.mList)));
		}
		return isEqual;
	}
}
