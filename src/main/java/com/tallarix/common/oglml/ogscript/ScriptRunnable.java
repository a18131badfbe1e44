package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.util.EventObject;

/**
 * Base for one step of an OGScript execution; the public fields are the values a script can reach.
 */
public abstract class ScriptRunnable {
	/**
	 * OGML Context
	 */
	public IStyledElementContext context;
	/**
	 * Interaction event that caused this OGScript execution
	 */
	public EventObject event;
	/**
	 * Current component (i.e. the one under test)
	 */
	public Component component;
	/**
	 * The java "this" object this script is attached to
	 */
	public Object thisObj;
	/**
	 * if true, remaining tasks will be skipped...
	 */
	private boolean skipRemainingTasks = false;
	
	public ScriptRunnable(IStyledElementContext context){
		this.context = context;
	}
	public ScriptRunnable(IStyledElementContext context, Component comp){
		this.context = context;
		this.component = comp;
	}

	/**
	 * The flag stays set until clearSkipRemainingTasks() is called, so a reused instance keeps
	 * skipping until then.
	 */
	public void skipRemainingTasks() {
		this.skipRemainingTasks = true;
	}
	public boolean isSkipRemainingTasks() {
		return skipRemainingTasks;
	}
	public void clearSkipRemainingTasks() {
		this.skipRemainingTasks = false;
	}
	
	public abstract Object run();
}
