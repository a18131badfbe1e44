package com.tallarix.common.connection.util;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * A map that tells listeners when the value of a key changes.
 */
public interface IPropertyMap<K, V> extends Map<K, V> {

	/**
	 * Adds a listener for the changes of one key; the property name of the events is the key.
	 */
	public void addPropertyChangeListener(String key, PropertyChangeListener listener);

	/**
	 * Removes a listener added for that key.
	 */
	public void removePropertyChangeListener(String key, PropertyChangeListener listener);
}
