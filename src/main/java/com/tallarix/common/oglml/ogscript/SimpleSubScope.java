/*
 * Rhino scope object chained under a parent scope; every constructor except the no-argument one
 * ends in the two-argument form, which uses a new parentless instance as parent when none is
 * given.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SimpleSubScope extends ScriptableObject {

    private static final long serialVersionUID = -2322719403615076114L;
    
    
    public SimpleSubScope() {
    }
    
    public SimpleSubScope(IStyledElementContext ctx) {
        // A null context passes a null parent, so the scope gets a fresh empty parent.
        this(ctx != null ? ctx.getContextScope() : null);
    }

    public SimpleSubScope(Scriptable parentScope) {
        this(parentScope, null);
    }
    
    public SimpleSubScope(Scriptable scope, Scriptable prototype) {
        super(scope == null ? new SimpleSubScope() : scope, prototype);
    }
    

    @Override
    public String getClassName() {
        // Reports the ScriptableObject class name, not this subclass.
        return ScriptableObject.class.getName();
    }
    
}
