package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;

/**
 * Static utilities that can be applied to components.
 */
public class ContextComponentUtils {

	/**
	 * Gets any objects that need to have their close method called when a component 
	 * owned by a context is removed.
	 * @param comp A component this is owned by a context 
	 * @return A collection of IMustBeClosed objects that need to be closed when the
	 * component is removed.  Could be null if there aren't any
	 */
	public static Collection<IMustBeClosed> getExtraElementsToCleanUp(Component comp){
		return getExtraElementsToCleanUp(comp, false);
	}
	
	/**
	 * Gets any objects that need to have their close method called when a component 
	 * owned by a context is removed.
	 * @param comp A component this is owned by a context 
	 * @return A collection of IMustBeClosed objects that need to be closed when the
	 * component is removed.  Could be null if there aren't any
	 */
	protected static Collection<IMustBeClosed> getExtraElementsToCleanUp(Component comp, boolean createIfNull){
		// The collection is kept as a client property, so only JComponents can hold one; any other
		// component always gets null.
		if (comp==null || !(comp instanceof JComponent)){
			return null;
		}
		Object obj = ((JComponent) comp).getClientProperty("IMustBeClosedCollection");
		// When creating, any value under this key that is not a Collection is replaced by a new
		// list.
		if (createIfNull && !(obj instanceof Collection)){
			obj = new LinkedList<IMustBeClosed>();
			((JComponent) comp).putClientProperty("IMustBeClosedCollection", obj);
		}
		return (Collection<IMustBeClosed>) obj;
	}
	
	/**
	 * Adds an items that need to have their close method called when a component 
	 * owned by the context is removed.
	 * @param comp A component this is owned by a context 
	 * @return true if the object was added to the list of items that needed to be 
	 * cleaned
	 */
	public static boolean addExtraElementToCleanUp(Component comp, IMustBeClosed toClose){
		if (comp==null || toClose == null){
			return false;
		}
		// The list is created on first add. Being a LinkedList, it accepts the same object more
		// than once.
		Collection<IMustBeClosed> col = getExtraElementsToCleanUp(comp, true);
		if (col!=null)
			return col.add(toClose);
		return false;
	}
	
	/**
	 * Removes an items that need to have their close method called when a component 
	 * owned by the context is removed.
	 * @param comp A component this is owned by a context 
	 * @return true if the object was removed from the list of items that needed to 
	 * be cleaned
	 */
	public static boolean removeExtraElementToCleanUp(Component comp, IMustBeClosed toClose){
		if (comp==null || toClose == null){
			return false;
		}
		// Removal never creates the list. It returns false for non-JComponents or when nothing was
		// registered, and removes one occurrence only.
		Collection<IMustBeClosed> col = getExtraElementsToCleanUp(comp, false);
		if (col!=null)
			return col.remove(toClose);
		return false;
	}
}
