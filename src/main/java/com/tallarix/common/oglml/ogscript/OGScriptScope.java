/*
 * A Rhino scope object. It is either a top-level scope holding the standard objects, or a child
 * scope filled with the context's global objects as read-only constants.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.utils.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class OGScriptScope extends ScriptableObject {
   
	private static final long serialVersionUID = 7854618770342745998L;

	private boolean getSandBoxProperty() {
        return Boolean.parseBoolean(System.getProperty("script.sandbox"));
    }

    public OGScriptScope() {
        // Standard objects can only be initialised while a Context is entered on this thread.
        Context cx = Context.enter();
		// When the script.sandbox system property is "true", in any letter case, the safe set
		// without the Java access objects is used.
		if(getSandBoxProperty())
			cx.initSafeStandardObjects(this);
		else
			cx.initStandardObjects(this);

		Context.exit();
    }
  
    public OGScriptScope(IStyledElementContext context) {
    	this(context, context!=null ? context.getContextScope() : null);
    }
    
    public OGScriptScope(IStyledElementContext context, ScriptableObject parentScope) {
    	// The parent scope is the given one, or else a new top-level scope; there is no prototype.
    	super(parentScope != null ? parentScope : new OGScriptScope() , null);
    	
    	Object globalObjects = context.getAttribute("ogscriptGlobals");
    	
    	Set<?> keys = null;
    	if (globalObjects instanceof HierarchyHashMap<?,?>) {
    		keys = (((HierarchyHashMap) globalObjects).getCombinedKeySet());
    	} else if (globalObjects instanceof Map<?,?>) keys = ((Map<?,?>)globalObjects).keySet();
    	
    	if (keys != null) {
	    	for (Object obj : keys) {
	    		Object value =((Map) globalObjects).get(obj);
	    		
	    		// Factory entries are replaced by objects the context builds from them; null
	    		// values are skipped.
	    		if (value instanceof IOGScriptObjectFactory)
	    			value = context.createScriptObject((IOGScriptObjectFactory) value, obj.toString(), context);
	    		
	    		if (value != null) 
	    			putConst(obj.toString(), this, value);
	    			
	    	}
    	}
    }
    
 
	
 
	public String getClassName() {
		return OGScriptScope.class.getName();
	}
    
    
    
}
