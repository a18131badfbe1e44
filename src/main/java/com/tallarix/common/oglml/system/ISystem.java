/*
 * Declares the backend that the shared factory forwards to: it adds and removes devices by
 * connection settings or primary ID, and it reads, updates, renames and searches ini key-value
 * entries.
 */
package com.tallarix.common.oglml.system;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.LinkedHashMap;

public interface ISystem {
	public boolean addDevice(ConnectionSettings conn);
	public boolean removeDevice(String primaryID);
	
	public LinkedHashMap<String, Object> getIniProperties();
	public boolean updateIniKeyValuePair(String key, Object value);
	public boolean updateIniKey(String oldKey, String newKey);
	public String searchIniForKey(String key);
	public String searchIniForKeyStartingWith(String key);
}
