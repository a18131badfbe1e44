/*
 * Base for tasks that run an OGScript in a Rhino scope: setupScope builds a scope over the element
 * context once, then binds the current execution, event and, for Swing components, the component
 * and its choice property.
 */
package com.tallarix.common.oglml.ogscript.task;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import javax.swing.JComponent;

import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OGScriptAction<E> extends ScriptRunnable<E> {
	protected ScriptableObject scope = null;
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	public OGScriptAction(IStyledElementContext<E> context, E comp, OGScript script) {
		super(context, comp, script);
	}

	/**
	 * The scope is reused across calls, so a choice bound by an earlier call stays visible when
	 * the property is now null.
	 */
	protected void setupScope() {
		if(scope==null) {
			scope = new SimpleSubScope(oglmlContext);
		}
		scope.put("execution", scope, this);
		scope.put("event", scope, event);
		if(component instanceof JComponent) {
			Object choice = ((JComponent) component).getClientProperty("choice");
			if(choice!=null) {
				scope.put("choice", scope, choice);
			}
			
			scope.put("component", scope, component);
		}
	}
}
