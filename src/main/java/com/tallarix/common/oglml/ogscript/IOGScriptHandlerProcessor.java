/*
 * Attaches a markup-described script handler to a component and reports whether it was handled,
 * not handled or left to run on load.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

public interface IOGScriptHandlerProcessor<T> {

	public enum HandleInstalled {
		NOT_HANDLED, HANDLED, RUN_ON_LOAD
	};

	public HandleInstalled attatchHandler(String handler, String script, Element element, IStyledElementContext<T> context, T component);

}
