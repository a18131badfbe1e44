package com.tallarix.common.oglml.utils;

import java.awt.Component;

/**
 * Interface to handle components that may not appear as proper containers but instead
 * just have things like Labels added instead of JPanels being added.  For example, Box.Filler
 * components are just Label, but they really need to be treated as containers of other components.
 *
 */
public interface IContainerComponent {
	/*
	 * Gets any sub components of a component, even if the component is not technically
	 * a container (like Box.Filler)
	 */
	public Component[] getSubComponents();
}
