package com.tallarix.common.oglml.system;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's system backend (ISystem): the viewer registers it with DBSystemFactory so
 * that ogscript.getSystem() works. It keeps the ini values and the devices in memory only.
 */
public class InMemorySystem implements ISystem
{
	private final LinkedHashMap<String, Object> ini = new LinkedHashMap<String, Object>();

	private final Map<String, ConnectionSettings> devices = new LinkedHashMap<String, ConnectionSettings>();

	/**
	 * A device is kept under its primary id, "address:port" (or the address alone when it has no
	 * port).
	 */
	public synchronized boolean addDevice(ConnectionSettings conn)
	{
		String id = conn.getPersistentSetting("address");
		if (conn.getPersistentSetting("port") != null)
			id = id + ":" + conn.getPersistentSetting("port");
		devices.put(id, conn);
		return true;
	}

	public synchronized boolean removeDevice(String primaryID)
	{
		return devices.remove(primaryID) != null;
	}

	public synchronized LinkedHashMap<String, Object> getIniProperties()
	{
		return new LinkedHashMap<String, Object>(ini);
	}

	public synchronized boolean updateIniKeyValuePair(String key, Object value)
	{
		ini.put(key, value);
		return true;
	}

	/**
	 * The value moves to the new key, keeping no entry under the old one.
	 */
	public synchronized boolean updateIniKey(String oldKey, String newKey)
	{
		if (!ini.containsKey(oldKey))
			return false;
		ini.put(newKey, ini.remove(oldKey));
		return true;
	}

	public synchronized String searchIniForKey(String key)
	{
		Object value = ini.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * The value of the first key that starts with the given text.
	 */
	public synchronized String searchIniForKeyStartingWith(String key)
	{
		for (Map.Entry<String, Object> entry : ini.entrySet())
		{
			if (entry.getKey().startsWith(key))
				return entry.getValue() == null ? null : entry.getValue().toString();
		}
		return null;
	}
}
