/*
 * Base for a runnable script action tied to a styled-element context, with the event, component
 * and this object as public fields; subclasses supply run().
 */
package com.tallarix.common.oglml.ogscript.scripts;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.EventObject;

public abstract class ScriptRunnable<E> {
	public IStyledElementContext<E> oglmlContext;
	public EventObject event;
	public E component;
	public Object thisObj;
    protected OGScript scriptObj;
    /**
     * Starts false; it is set by skipRemainingTasks() and reset only by clearSkipRemainingTasks().
     */
    private boolean skipRemainingTasks = false;

	public ScriptRunnable(IStyledElementContext<E> context) {
		oglmlContext = context;
	}

	public ScriptRunnable(IStyledElementContext<E> context, E comp, OGScript script) {
		oglmlContext = context;
		component = comp;
		scriptObj = script;
	}

	public void skipRemainingTasks() {
		skipRemainingTasks = true;
	}
	
	public boolean isSkipRemainingTasks() {
		return skipRemainingTasks;
	}
	
	public void clearSkipRemainingTasks() {
		skipRemainingTasks = false;
	}

	public abstract Object run();
}
