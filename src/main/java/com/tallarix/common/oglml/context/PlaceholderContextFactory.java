package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

/**
 * Creates a class instance to build a context for element definitions that have been pulled up but require
 * a dataserver to connect to first. In most cases this will simply produce a context with no further capabilities,
 * clients must extend this class if required.
 *
 */
public class PlaceholderContextFactory
{
	/**
	 * Created lazily without synchronization. setFactory can replace it, and setting null makes
	 * the next get create a default instance again.
	 */
	private static PlaceholderContextFactory single;
	/**
	 * Gets the singleton instance of this factory. 
	 * @return the factory to use for the creation of placeholder contexts 
	 */
	public static PlaceholderContextFactory getFactory()
	{
		if ( single == null )
			single = new PlaceholderContextFactory();
		
		return single;
	}
	
	/**
	 * Sets a new context factory to replace the existing one, any factory can be replaced by 
	 * extending this class.
	 * @param factory - the factory that should be used when placeholder contexts are required
	 */
	public static void setFactory(
			PlaceholderContextFactory factory)
	{
		single = factory;
	}
	
	/**
	 * Empty default constructor
	 */
	protected PlaceholderContextFactory()
	{
		/* Empty */
	}
	
	/**
	 * Called to get a new context instance
	 * @param parentContext - Parent context
	 * @param primaryIdentifier - Primary identifier of the element
	 * @param definingElement - the element that defined the product instance
	 * @param dataSourceAction - The action used to restore the dataserver at the first possible point
	 * @return an instance of the placeholder context
	 */
	public PlaceholderContext createPlaceholder(
			IStyledElementContext parentContext,
			String primaryIdentifier,
			Element definingElement,
			PlaceholderContext.RestoreDataSourceAction dataSourceAction
	)
	{
		return new PlaceholderContext(parentContext, primaryIdentifier, definingElement, dataSourceAction);
	}
}
