/*
 * Supplies, per key and context, a global script object and its script templates.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

public interface IOGScriptObjectFactory<T> {
	public Object getGlobalScriptTemplates(String key, IStyledElementContext<T> context);
	
	public Object createGlobalObject(String key, IStyledElementContext<T> context);
}
