/*
 * Attaches a lasso script to a JComponent by storing its compiled ScriptRunnable as a client
 * property. Nothing is run here.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Stores lasso handler scripts as client properties on the component.
 *
 */
public class LassoActionHandler implements IOGScriptHandlerProcessor<Component> {
	public static final String H_ON_LASSO_START = "onlassostart";
	public static final String H_ON_LASSO_STOP = "onlassostop";
	public static final String H_ON_LASSO_OVER = "onlassoover";
	public static final String H_ON_LASSO_OUT = "onlassoout";

	public LassoActionHandler() {
	}

	public HandleInstalled attatchHandler(String handler, String script,
			Element elem, IStyledElementContext context, Component component) {

		if( !(component instanceof JComponent ) )
			return HandleInstalled.NOT_HANDLED;

		JComponent comp = (JComponent)component;
		ScriptRunnable actionRunnable = StandardMouseHandlers.createRunnable(context, component, script, null, handler);
		if( actionRunnable == null )
			return HandleInstalled.NOT_HANDLED;
		// The key is the handler name itself, for example "onlassostart", so each of the four
		// lasso handlers gets its own slot and attaching the same handler again replaces the
		// earlier runnable.
		comp.putClientProperty( handler, actionRunnable);
		return HandleInstalled.HANDLED;
	}

}
