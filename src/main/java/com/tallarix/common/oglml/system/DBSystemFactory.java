/*
 * Lazily creates one shared instance whose riceSystem field holds the ISystem passed to
 * registerSystem. addConnection and removeConnection always go through that shared instance, so
 * registerSystem must run before either, or the call on a null riceSystem throws a
 * NullPointerException.
 */
package com.tallarix.common.oglml.system;

import com.tallarix.common.connection.ConnectionSettings;

public class DBSystemFactory {
    public static DBSystemFactory shared = null;
    public ISystem riceSystem;
    
    public static DBSystemFactory getSharedSystem(){
    	if(shared == null)
    		shared = new DBSystemFactory();
    	
    	return shared;
    }
    
    public static void registerSystem(ISystem system){
    	getSharedSystem().registerSystemInterface(system);
    }
    
    private void registerSystemInterface(ISystem system){
    	riceSystem = system;
    }
    
    public boolean addConnection(ConnectionSettings conn){
    	return getSharedSystem().riceSystem.addDevice(conn);
    }
    
    public boolean removeConnection(String primaryID){
    	return getSharedSystem().riceSystem.removeDevice(primaryID);
    }
}
