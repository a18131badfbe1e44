/*
 * Installs a script that runs when any of a list of attributes changes, either on the context
 * itself or on a named scope given by "scopename". One listener serves every listed name. On each
 * change it hands the event to a single prepared ScriptRunnable on the UI thread.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;

public class AttributeChangeHandler implements IOGScriptHandlerProcessor<Component> {

	/**
	 * Marker type combining a property-change listener with closeability.
	 */
	public static interface ContextAttributeListener extends IMustBeClosed, PropertyChangeListener {

	};

	public static final String H_ATTRIBUTE_CHANGE = "attributechange";

	@Override
	public HandleInstalled attatchHandler(final String handler, final String script, final Element element, final IStyledElementContext<Component> context, final Component component) {

		if (!element.hasAttribute("attribute"))
			return HandleInstalled.NOT_HANDLED;

		IPropertyMap<String, Object> namedScope = null;
		if (element.hasAttribute("scopename")) {
			final String scopeName = StringFixerRegistry.getSingleton().fixID(element.getAttribute("scopename"), context);
			namedScope = context.getNamedScope(scopeName);
			if (namedScope == null) {

				// Only the "panel.objects" scope is created on demand; any other missing scope defers to load time
				if(!"panel.objects".equals(scopeName)){
					return HandleInstalled.RUN_ON_LOAD;
				}
				namedScope = context.createNamedScope(ISimpleContext.AttributeScope.SCOPE_WINDOW, scopeName);
			}
		}

		// With no runnable there is nothing to run, so the handler is declined.
		final ScriptRunnable propertyChangeRunnable = RunOGScriptTask.createRunnable(context, component, script, null, handler);
		if (propertyChangeRunnable == null)
			return HandleInstalled.NOT_HANDLED;

		PropertyChangeListener lis = new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				// Checked before queuing and again inside the UI task, because the context may
				// close between the two.
				if (context.isClosed())
					return;
				context.runInUIThread(new Runnable() {
					@Override
					public void run() {
						if (context.isClosed())
							return;
						// The same runnable serves every change, so its event field is overwritten
						// just before each run.
						propertyChangeRunnable.event = evt;
						propertyChangeRunnable.run();
					}
				}, true);
			}

		};

		String elementStr = element.getAttribute("attribute");
		elementStr = StringFixerRegistry.getSingleton().fixID(elementStr, context);
		// For example "a,b;c" gives a, b and c; empty pieces, such as the middle of "a,,b", are
		// skipped below.
		String[] idStrs = elementStr.split("[,;]");

		for (final String idStr : idStrs) {
			if (idStr.trim().length() == 0)
				continue;
			if (namedScope == null) {
				context.addPropertyChangeListener(idStr, lis);
			} else {
				namedScope.addPropertyChangeListener(idStr, lis);
				// Final copy for the anonymous cleanup class, since namedScope itself is
				// reassigned above.
				final IPropertyMap<String, Object> scope = namedScope;
				context.addElementToCleanUp(new IMustBeClosed() {
					@Override
					public void close() {
						scope.removePropertyChangeListener(idStr, lis);
					}
				});
			}
		}
		return HandleInstalled.HANDLED;
	}
}
