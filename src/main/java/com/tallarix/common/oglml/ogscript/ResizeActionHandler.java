/*
 * Runs a script each time a Swing component is resized, except the first time. attatchHandler
 * builds one ScriptRunnable and adds a ComponentAdapter that sets the runnable's event and
 * component before each run.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class ResizeActionHandler implements IOGScriptHandlerProcessor<Component> {

	public static final String H_ON_RESIZE = "onresize";
	@Override
	public HandleInstalled attatchHandler(String handler, String script, Element element, IStyledElementContext context, Component component) {
		if (!(component instanceof JComponent)) return HandleInstalled.NOT_HANDLED;
		final JComponent comp =(JComponent) component;
		final ScriptRunnable actionRunnable = StandardMouseHandlers.createRunnable(context, component, script, null, handler);
		if (actionRunnable == null) return HandleInstalled.NOT_HANDLED;
		// Each call adds a separate listener, so attaching onresize twice to one component runs
		// both scripts.
		comp.addComponentListener(new ComponentAdapter() {
			// the first resize event is skipped
			private boolean first = true;
			@Override
			public void componentResized(ComponentEvent e) {
				if (first) {
					first = false;
					return;
				}
				// The shared runnable's event and component are set right before run, so they
				// describe the current resize.
				actionRunnable.event = e;
				actionRunnable.component = comp;
				actionRunnable.run();
			}

		});

		return HandleInstalled.HANDLED;
	}

}
