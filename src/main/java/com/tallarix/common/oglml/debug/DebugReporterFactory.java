package com.tallarix.common.oglml.debug;

/**
 * Used to obtain or set the listeners for debug messages
 *
 */
public class DebugReporterFactory
{
	private static DebugReporterFactory shared = new DebugReporterFactory();
	/**
	 * Gets the shared factory
	 * @return instance of the currently shared factory
	 */
	public static DebugReporterFactory getShared() { return shared; }
	
	private IDebugMessageListener listener;
	
	private DebugReporterFactory() {}
	
	/**
	 * Sets the listener to use, can be null to obtain the default which is to dump to stdout
	 * @param l - the new listener to redirect all messages to or null to reset to default
	 */
	public void setDebugMessageListener(IDebugMessageListener l)
	{
		listener = l;
	}
	
	/**
	 * Obtains the instance that should be used for debug messages
	 * @return the debug message listener or a default version (which is only created as it is accessed)
	 */
	public IDebugMessageListener getDebugMessageListener()
	{
		// Read once into a local so the null check and the return use the same value. The stdout
		// default is stored, so later calls reuse it until it is reset with null.
		IDebugMessageListener listener = this.listener;
		if ( listener == null )
		{
			listener = new IDebugMessageListener()
			{
				public void reportMessage(String message) {System.out.println(message);}
			};
			this.listener = listener;
		}
		return listener;
	}
}
