/*
 * Exposes ini access and connection management to scripts by forwarding each call to the ISystem
 * registered in the shared DBSystemFactory. Ini values are flattened to strings on read.
 * addConnection first turns a ConnectionSettings, a "host:port" string, a script object or a
 * script array of key/value objects into ConnectionSettings, then passes it on.
 */
package com.tallarix.common.oglml.system;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.LinkedHashMap;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class OGScriptSystem {
	public OGScriptSystem(){
		
	}
	
	public LinkedHashMap<String, String> readIniFile(){
		LinkedHashMap<String, Object> map = DBSystemFactory.getSharedSystem().riceSystem.getIniProperties();
		LinkedHashMap<String, String> convertedMap = new LinkedHashMap<String, String>();
		
		// A null map from the system still yields an empty map, never null.
		if(map != null){
			for(String key : map.keySet()){
				Object value = map.get(key);
				// Any value that is not a String, null included, becomes an empty string, so the
				// result keeps every source key in its original order.
				if(value instanceof String){
					convertedMap.put(key, value.toString());
				}
				else{
					convertedMap.put(key, "");
				}
			}
			return convertedMap;
		}
		else{
			return convertedMap;
		}
	}
	
	public boolean updateIniFile(String key, Object value){
		return DBSystemFactory.getSharedSystem().riceSystem.updateIniKeyValuePair(key, value);
	}
	
	public String searchIniFile(String key){
		return  DBSystemFactory.getSharedSystem().riceSystem.searchIniForKey(key);
	}
	
	public String searchIniFileStartingWith(String key){
		return  DBSystemFactory.getSharedSystem().riceSystem.searchIniForKeyStartingWith(key);
	}
	
	public boolean updateKey(String oldKey, String newKey){
		return DBSystemFactory.getSharedSystem().riceSystem.updateIniKey(oldKey, newKey);
	}
	
	public boolean addConnection(Object conn, boolean iniPersistence){
		ConnectionSettings cs = new ConnectionSettings();
		
		// A null or unrecognised argument still ends with an empty ConnectionSettings being handed
		// to the system.
		if ( conn instanceof ConnectionSettings) {
			cs = (ConnectionSettings)conn;
		} else if( conn instanceof CharSequence ) {
			//Extract host and port from conn if present
			if ( conn.toString().contains(":") ) {
				// Splitting "host:8080" gives address "host" and port "8080"; any later
				// colon-separated pieces are ignored.
				String[] parts = conn.toString().split(":");
				cs.setPersistentSetting("address", parts[0]);
				cs.setPersistentSetting("port", parts[1]);
			} else {
				cs.setPersistentSetting("address", conn.toString());
			}
		} else if( conn instanceof NativeObject ) {
			// Each property id of the script object becomes a persistent setting named by that id,
			// holding the string form of its value.
			Object[] ids = ((NativeObject)conn).getIds();
			for(Object id: ids)
			{
				Object value = ((NativeObject)conn).get(id.toString(), ((NativeObject)conn));
				cs.setPersistentSetting(id.toString(), value.toString());
			}
		} else if( conn instanceof NativeArray ) {
			// Only elements that are script objects with non-null "key" and "value" contribute a
			// setting; other elements are skipped.
			Integer[] indices = ((NativeArray)conn).getIndexIds().toArray(new Integer[0]);
			
			for ( int i = 0; i < indices.length; ++i ) {
				int key = indices[i];
				Object nextElement = ((NativeArray)conn).get(key);
				
				if ( nextElement instanceof NativeObject ) {
					NativeObject no = (NativeObject)nextElement;
					Object strValue = no.get("value");
					Object keyObj = no.get("key");
					
					if (strValue != null && keyObj != null){
						cs.setPersistentSetting(keyObj.toString(), strValue.toString());
					}
				}
			}
		}
		
		return DBSystemFactory.getSharedSystem().addConnection(cs);
	}
	
	public boolean removeConnection(Object o){
		// Only a String primary ID reaches the system; any other argument returns false.
		if( o instanceof String ){
			String primaryID = (String)o;
			return DBSystemFactory.getSharedSystem().removeConnection(primaryID);
		}
		
		return false;
	}
}
