package com.tallarix.common.connection.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An {@link IPropertyMap} layered over an optional parent map: a key that is not held here is looked
 * up in the parent, while writes stay here. Listeners hear of every put and remove made on this map,
 * with the value seen through this map before and after.
 */
public class PropertyMap<K, V> extends AbstractMap<K, V> implements IPropertyMap<K, V> {
	private final IPropertyMap<K, V> parent;
	private final Map<K, V> local;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	/**
	 * @param parent the map to fall back on, or null
	 * @param threadSafe true when several threads use the map
	 */
	public PropertyMap(IPropertyMap<K, V> parent, boolean threadSafe) {
		this.parent = parent;
		this.local = threadSafe ? Collections.synchronizedMap(new LinkedHashMap<K, V>()) : new LinkedHashMap<K, V>();
	}

	@Override
	public void addPropertyChangeListener(String key, PropertyChangeListener listener) {
		support.addPropertyChangeListener(key, listener);
	}

	@Override
	public void removePropertyChangeListener(String key, PropertyChangeListener listener) {
		support.removePropertyChangeListener(key, listener);
	}

	@Override
	public V get(Object key) {
		V value = local.get(key);
		// containsKey keeps a key held locally with a null value from falling through to the
		// parent; get comes first so a hit costs one lookup.
		if (value != null || local.containsKey(key) || parent == null)
			return value;
		return parent.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return local.containsKey(key) || (parent != null && parent.containsKey(key));
	}

	@Override
	public V put(K key, V value) {
		// The old value is read through the parent, so overriding a parent value with an equal one
		// fires no event. The return is the local previous value, null when only the parent held
		// the key.
		V oldValue = get(key);
		V previous = local.put(key, value);
		support.firePropertyChange(String.valueOf(key), oldValue, value);
		return previous;
	}

	/**
	 * Removes the key from this map only; a value of the parent shows through again.
	 */
	@Override
	public V remove(Object key) {
		// A key held only by the parent is left alone and reported as absent.
		if (!local.containsKey(key))
			return null;
		V previous = local.remove(key);
		// The new value is the parent's value that now shows through, or null.
		support.firePropertyChange(String.valueOf(key), previous, get(key));
		return previous;
	}

	/**
	 * @return a read-only snapshot of the entries of the parent and of this map, this map winning
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Map<K, V> all = new LinkedHashMap<K, V>();
		if (parent != null)
			all.putAll(parent);
		// A synchronized map must be locked by hand while it is copied.
		synchronized (local) {
			all.putAll(local);
		}
		return Collections.unmodifiableMap(all).entrySet();
	}
}
