package com.tallarix.common.util;

/**
 * An object that stores values under keys for its users, like the client properties of a
 * JComponent.
 */
public interface IClientPropertyProvider {

	/**
	 * Values are read back with a key equal to the one they were put under.
	 */
	public Object getClientProperty(Object key);

	public void putClientProperty(Object key, Object value);
}
