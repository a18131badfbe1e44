package com.tallarix.common.oglml.utils;

/**
 * An interface for components that have the ability to "unload" to save memory and
 * processes while the component isn't being used.  However keeping enough information
 * around to allow the component to reload itself when necessary. 
 * 
 * unload() is used to release memory, while reload() brings things back.
 *
 */
public interface IUnloadable {
	//static String used to prepend to components names if added to another
	//container while unloaded.
	public static final String UNLOADED_SPECIAL_CHARACTER = "^";
	//Attribute found on panels in a layout.  If this is false, the panel can be
	//unloaded if not visible
	public static final String PANEL_KEEPALIVE_ATTRIBUTE="keepalive";

	/**
	 * Tests if this object can be unloaded.
	 */
	public boolean isUnloadable();
	
	/**
	 * Frees system resources for the object.  This includes deleting data structures and removing
	 * listeners. If this component is shared, don't remove from containers
	 * Data stored during unload does not have to be eliminated if this component owns
	 * that information.  It is a good idea if the size of that data is big.
	 */
	public void unload() throws UnloadableException;

	/**
	 * Reloads if the object needs to be reloaded after it is unloaded.
	 */
	public void reload() throws UnloadableException;

	/**
	 * Tests if this object is currently unloaded.
	 */
	public boolean isUnloaded();
}
