package com.tallarix.common.oglml;

/**
 * Very simple mechanism to determine if any Object that implements this interface must be closed before being discarded.
 */
public interface IMustBeClosed
{
	/**
	 * The property name used to determine if this object has been closed
	 */
	public static final String PROPERTY_CLOSED = "IMustBeClosed.closed";
	
	/**
	 * The close method should carry out any tasks required to close or dispose of this instance
	 */
	public void close();

}
