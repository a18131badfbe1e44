/*
 * Routes key presses and releases on a Swing component to scripts. attatchHandler installs at most
 * one KeyScriptListener per component, kept under the client property ogscript.keylistener. It
 * stores each handle's ScriptRunnable under ogscript.<handle>, and the listener reads those
 * properties on every event, so re-attaching a handle replaces its script without adding another
 * listener.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class StandardKeyHandlers implements IOGScriptHandlerProcessor<Component> {
	public static final String H_KEY_PRESS = "onkeypress";
	public static final String H_KEY_RELEASE = "onkeyrelease";
	public static final String[] HANDLERS = new String[] {H_KEY_PRESS, H_KEY_RELEASE };
	private static Logger cat = LoggerFactory.getLogger(StandardKeyHandlers.class);

	protected interface IScriptFixer {
		String fixScript(String str);
	}
	/**
	 * The runnable is read from the event's source component at event time; a handle never
	 * attached leaves the property null, and the event is ignored.
	 */
	protected class KeyScriptListener extends KeyAdapter {
		protected Object runEvent(ScriptRunnable runnable, AWTEvent e) {
			if (runnable != null) {
				runnable.event = e;
				return runnable.run();
			}
			return null;
		}
		public void keyPressed(KeyEvent e) {
			runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript.onkeypress"),e);
		}
		public void keyReleased(KeyEvent e) {
			runEvent((ScriptRunnable)((JComponent)e.getComponent()).getClientProperty("ogscript.onkeyrelease"),e);
		}
	}

	@Override
	public HandleInstalled attatchHandler(String handler, String script, Element element, IStyledElementContext context, Component component) {
		// For a scroll pane, the listener and scripts go on the viewport's view instead of the
		// scroll pane itself.
		if (component instanceof JScrollPane) {
			component = ((JScrollPane)component).getViewport().getView();
		}
		if (!(component instanceof JComponent)) return HandleInstalled.NOT_HANDLED;
		// one shared listener per component; scripts are looked up via client properties
		Object keyListener = ((JComponent)component).getClientProperty("ogscript.keylistener");
		if (!(keyListener instanceof KeyScriptListener)) {
			keyListener = new KeyScriptListener();
			((JComponent)component).putClientProperty("ogscript.keylistener", keyListener);
			((JComponent)component).addKeyListener((KeyScriptListener)keyListener);
		}
		// A null runnable is stored as it is, which removes the client property and any earlier
		// script for this handle.
		ScriptRunnable runnable = StandardMouseHandlers.createRunnable(context, component, script, null, handler);
		((JComponent)component).putClientProperty("ogscript."+handler, runnable);

		return HandleInstalled.HANDLED;
	}

}
