package com.tallarix.common.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one device connection (e.g. "address" and "port"), as handed to the system that
 * adds the device. Settings keep the order in which they were first set.
 */
public class ConnectionSettings {
	/**
	 * A LinkedHashMap keeps a key at its first position when it is set again, so replacing a value
	 * does not change the order.
	 */
	private final Map<String, String> persistentSettings = new LinkedHashMap<String, String>();

	/**
	 * Sets a setting that is kept with the connection; a later value for the same key replaces the
	 * earlier one.
	 */
	public void setPersistentSetting(String key, String value) {
		persistentSettings.put(key, value);
	}

	/**
	 * @return the value set for key, or null if none was set
	 */
	public String getPersistentSetting(String key) {
		return persistentSettings.get(key);
	}
}
