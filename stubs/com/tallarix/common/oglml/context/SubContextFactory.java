package com.tallarix.common.oglml.context;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Stand-in for the host's device context factories: a layout with a device context type (such as
 * the one the PSD converter writes) gets an ordinary sub-context, so the layout inside it builds.
 */
public class SubContextFactory implements IContextFactory<Component>
{
	public String getName(String contextType)
	{
		return contextType;
	}

	public String getDescription(IStyledElementContext<?> parent, String contextType, String objectID)
	{
		return contextType + " " + objectID;
	}

	public IStyledElementContext<Component> createContext(IStyledElementContext<Component> parent, Element contextElement)
	{
		return parent.createSubContext(contextElement);
	}
}
