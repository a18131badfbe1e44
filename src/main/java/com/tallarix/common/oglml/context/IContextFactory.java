/*
 * Contract for builders of typed element contexts, plus the XML attribute names they read.
 * ContextFactoryRegistry picks an implementation by the contexttype attribute and component class.
 */
package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

public interface IContextFactory<T>
{	
	public static final String ATT_OBJ_TYPE = "objecttype";
	public static final String ATT_OBJ_ID = "objectid";
	public static final String ATT_SUBSCRIPTIONS = "subscriptions";
	
	public static final String ATT_CONTEXT_TYPE = "contexttype";
	
	public String getName(String contextType);
	public String getDescription(IStyledElementContext<?> parent, String contextType, String objectID);
	public IStyledElementContext<T> createContext(IStyledElementContext<T> parent, Element contextElement);
}
