package com.tallarix.common.oglml.debug;

/**
 * Receives debug messages
 */
public interface IDebugMessageListener
{
	/**
	 * Reports a message to the debug system
	 * 
	 * @param message - the message
	 */
	public void reportMessage(String message);
}
