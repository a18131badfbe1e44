/*
 * Attaches an "onaction" script to a button. The script is compiled once into a ScriptRunnable,
 * and an ActionListener runs it later on the event thread with the triggering ActionEvent.
 * Components that are not buttons, or scripts that yield no runnable, are reported as NOT_HANDLED.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class ButtonActionHandler implements IOGScriptHandlerProcessor<Component> {
	public static final String H_ON_ACTION = "onaction";


	public HandleInstalled attatchHandler(String handler, String script,
			Element elem, final IStyledElementContext context, Component component) {

		if( !(component instanceof AbstractButton ) )
			return HandleInstalled.NOT_HANDLED;

		AbstractButton btn = (AbstractButton)component;

		// The runnable is created once here and shared by every action event that the button later
		// fires.
		final ScriptRunnable actionRunnable = StandardMouseHandlers.createRunnable(
				context, component, script, null, handler );

		if( actionRunnable == null )
			return HandleInstalled.NOT_HANDLED;

		ActionListener actionlis = new ActionListener(){
			public void actionPerformed(final ActionEvent evt) {
				// Skips events that arrive after the context is closed.
				if( context.isClosed() ) {
					return;
				}

				// Running is deferred to a later event-queue pass, so the context is checked again
				// at that point, because it may have closed in between.
				SwingUtilities.invokeLater( new Runnable() {

					public void run() {
						if( context.isClosed() )
							return;

						// The event must be set before run, and because the runnable is shared,
						// each click overwrites the previous event.
						actionRunnable.event = evt;
						actionRunnable.run();
					}


				} );
			}

		};
		btn.addActionListener(actionlis);
        return HandleInstalled.HANDLED;
	}

}
