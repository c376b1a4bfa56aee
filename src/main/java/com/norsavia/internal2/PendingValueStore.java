package com.norsavia.internal2;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds field contents until they are taken.
 */
public final class PendingValueStore {

	/**
	 * Lazy initialized singleton instance.
	 */
	private static volatile PendingValueStore instance;

	/**
	 * Returns the singleton instance, creating it on first use.
	 * 
	 * @return This instance.
	 */
	public static PendingValueStore getInstance() {
		// The field is volatile, so the unlocked first read sees either null or a fully
		// constructed instance.
		if (instance == null) {
			synchronized (PendingValueStore.class) {
				if (instance == null) {
					instance = new PendingValueStore();
				}
			}
		}
		return instance;
	}

	/**
	 * Map from field key to field content.
	 */
	private Map<CharSequence, CharSequence> values;

	private PendingValueStore() {
		values = new HashMap<CharSequence, CharSequence>();
	}

	/**
	 * Returns the value for the given field, then removes it from the store.
	 * 
	 * @param key Field key.
	 * @return Field content or an empty string if there is none.
	 */
	public CharSequence take(CharSequence key) {
		// Removal makes each value readable once, and a second take returns "". Keys match by
		// equals/hashCode, so a StringBuilder never matches a String key.
		CharSequence result = values.remove(key);
		if (result != null) {
			return result;
		} else {
			// A missing key and a stored null both give "".
			return "";
		}
	}

	/**
	 * Add new field content.
	 * 
	 * @param key Field key.
	 * @param value Field content.
	 */
	public void put( CharSequence key, CharSequence value) {
		// This replaces any earlier value for the same key.
		values.put(key, value);
	}
}
