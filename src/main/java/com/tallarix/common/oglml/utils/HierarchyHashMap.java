/*
 * Layers a local HashMap over an optional parent map: reads check the local entries first and then
 * the parent, while every write goes only to the local map. With a null parent it behaves as a
 * plain HashMap. keySet, values and entrySet expose only the local entries, and getCombinedKeySet
 * walks the whole chain of parents.
 */
package com.tallarix.common.oglml.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map whose lookups fall back to a parent map; all modifications and
 * key/value/entry views apply only to the local entries.
 */
public class HierarchyHashMap<K, V> implements Map<K, V> {

	/**
	 * Holds every entry written through this map; put, remove, putAll and clear never touch the
	 * parent.
	 */
	private Map<K, V> myMap; 

	private Map<K, V> parentMap;


	public HierarchyHashMap(Map<K, V> parentMap) {
		this.myMap = new HashMap<K, V>();
		this.parentMap = parentMap;
	}


	/**
	 * The two flags are taken for the callers that pass them; lookups fall back to the parent
	 * either way.
	 */
	public HierarchyHashMap(Map<K, V> parentMap, boolean flag1, boolean flag2) {
		this(parentMap);
	}


	public int size() {
		if (parentMap != null) {
			return myMap.size() + parentMap.size();
		}
		else {
			return myMap.size();
		}
	}


	public boolean isEmpty() {
		if (parentMap != null) {
			if (myMap.isEmpty() && parentMap.isEmpty()) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return myMap.isEmpty();
		}
	}


	public boolean containsLocalKey(Object key) {
		return myMap.containsKey(key);
	}
	
	
	public boolean containsKey(Object key) {
		if (parentMap != null) {
			if (myMap.containsKey(key) || parentMap.containsKey(key)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return myMap.containsKey(key);
		}
	}


	public boolean containsLocalValue(Object value) {
		return myMap.containsValue(value);
	}

	public boolean containsValue(Object value) {
		if (parentMap != null) {
			if (myMap.containsValue(value) || parentMap.containsValue(value)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return myMap.containsValue(value);
		}
	}


	public V getLocal(Object key) {
		return myMap.get(key);
	}

	public V get(Object key) {
		// A local key mapped to null counts as absent, so the parent's value is returned; for
		// example local {a=null} with parent {a=1} gives 1.
		V obj = myMap.get(key);
		
		if (obj != null) {
			return obj;
		}
		else if (parentMap != null) {
			return parentMap.get(key);
		}
		else {
			return null;
		}
	}


	public V put(K key, V value) {
		return myMap.put(key, value);
	}


	public V remove(Object key) {
		// Only the local entry is removed; if the parent holds the same key, get returns the
		// parent's value again afterwards.
		return myMap.remove(key);
	}


	public void putAll(Map<? extends K, ? extends V> m) {
		myMap.putAll(m);
	}


	public void clear() {
		myMap.clear();
	}


	public Set<K> keySet() {
		return myMap.keySet();
	}


	/**
	 * Local keys together with every key inherited from the parent maps.
	 */
	public Set<K> getCombinedKeySet() {
		// The LinkedHashSet drops duplicates and keeps local keys ahead of inherited ones.
		Set<K> keys = new LinkedHashSet<K>(myMap.keySet());
		if (parentMap instanceof HierarchyHashMap) {
			// A HierarchyHashMap parent's keySet holds only its own local keys, so this recurses
			// to gather its ancestors' keys too.
			keys.addAll(((HierarchyHashMap<K, V>) parentMap).getCombinedKeySet());
		}
		else if (parentMap != null) {
			keys.addAll(parentMap.keySet());
		}
		return keys;
	}


	public Collection<V> values() {
		return myMap.values();
	}


	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return myMap.entrySet();
	}




}
