package com.tallarix.common.oglml;

import java.util.Collection;

/**
 * Defines an interface to a collector of a certain data type.
 * 
 *
 * @param <T>
 */
public interface IComponentCollector<T> {

	/**
	 * Adds the matching components found in the object to the caller's collection.
	 */
	public void collectComponents(
			Object object, Collection<T> collection);

}
