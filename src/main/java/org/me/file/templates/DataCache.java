package org.me.file.templates;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of loaded items keyed by file path. Synchronized because the loaders read it on their
 * threads while the UI thread fills it.
 */
public class DataCache<T> {

	private final Map<String, T> mData = new HashMap<String, T>();

	public synchronized boolean containsKey(String key) {
		return mData.containsKey(key);
	}

	public synchronized T get(String key) {
		return mData.get(key);
	}

	public synchronized void put(String key, T value) {
		mData.put(key, value);
	}

	public synchronized void clear() {
		mData.clear();
	}
}
