package com.tallarix.common.connection.util.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache whose entries live as long as they have owners: an owner (e.g. a panel's context) adds a
 * reference to a key it uses and removes it when it goes away, and the entry is dropped when its
 * last reference is removed.
 */
public class GarbageCollectingCache {
	private static final GarbageCollectingCache global = new GarbageCollectingCache();

	/** A cached value and the owners that reference it. */
	private static class Entry {
		private Object value;
		/**
		 * Compared by identity, so two owners that are equals() still hold two separate
		 * references.
		 */
		private final Set<Object> owners = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	}

	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	/**
	 * @return the cache shared by the whole process
	 */
	public static GarbageCollectingCache getGlobal() {
		return global;
	}

	/**
	 * @return the value cached under key, or null
	 */
	public synchronized Object get(String key) {
		Entry entry = entries.get(key);
		return (entry == null) ? null : entry.value;
	}

	/**
	 * Caches value under key, replacing the value there and keeping its references.
	 */
	public synchronized void put(String key, Object value) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		// Replacing the value keeps the owners, so existing references now cover the new value.
		entry.value = value;
	}

	/**
	 * Adds owner's reference to the entry under key.
	 *
	 * @return true if the reference was added; false if there is no such entry or owner already
	 *         references it (so each true must be balanced by one {@link #removeReference})
	 */
	public synchronized boolean addReference(String key, Object owner) {
		Entry entry = entries.get(key);
		// A key must be put before anyone can reference it.
		return (entry != null) && entry.owners.add(owner);
	}

	/**
	 * Removes owner's reference to the entry under key, and the entry with its last reference.
	 */
	public synchronized void removeReference(String key, Object owner) {
		Entry entry = entries.get(key);
		// The entry goes only when this call removed its last owner; an entry put but never
		// referenced stays until the key is referenced and released.
		if ((entry != null) && entry.owners.remove(owner) && entry.owners.isEmpty())
			entries.remove(key);
	}
}
