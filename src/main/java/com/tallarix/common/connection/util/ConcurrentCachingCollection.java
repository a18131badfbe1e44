package com.tallarix.common.connection.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A thread-safe collection whose {@link #toArray()} snapshot is kept until the next change, so it
 * can be iterated often and cheaply while other threads add and remove elements.
 */
public class ConcurrentCachingCollection<E> {
	private final Collection<E> elements;
	/** The snapshot of the elements; null after a change until the next toArray. */
	private Object[] cachedArray;

	/**
	 * @param allowDuplicates true to keep an element each time it is added (a list), false to keep
	 *            it once (an insertion-ordered set)
	 */
	public ConcurrentCachingCollection(boolean allowDuplicates) {
		elements = allowDuplicates ? new ArrayList<E>() : new LinkedHashSet<E>();
	}

	public synchronized boolean add(E element) {
		// A set returns false for an element it already holds; the snapshot then stays valid.
		boolean changed = elements.add(element);
		if (changed)
			cachedArray = null;
		return changed;
	}

	/**
	 * Removes one occurrence of the element.
	 */
	public synchronized boolean remove(Object element) {
		// On a list only the first equal element is removed.
		boolean changed = elements.remove(element);
		if (changed)
			cachedArray = null;
		return changed;
	}

	public synchronized boolean contains(Object element) {
		return elements.contains(element);
	}

	public synchronized void clear() {
		elements.clear();
		cachedArray = null;
	}

	/**
	 * @return the elements in order; the array is shared until the next change and must not be
	 *         modified
	 */
	public synchronized Object[] toArray() {
		// Built lazily, so a run of changes costs one copy at the next read, not one per change.
		if (cachedArray == null)
			cachedArray = elements.toArray();
		return cachedArray;
	}
}
