package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;

public class ScriptEvalStringFixer extends StringFixerRegex {

    /**
     * Matches %eval[...]%. The group is reluctant, so each tag on one line is taken as its own
     * expression running from its "[" to the next "]%".
     */
    protected static String REG_EVAL="\\Q%eval[\\E(.+?)\\Q]%\\E";  
  
    public ScriptEvalStringFixer() {
        super(Pattern.compile(REG_EVAL));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String getReplacementValue(ISimpleContext context, Matcher match) {
        // Only styled contexts have a script scope, so any other context gets null.
        if(!(context instanceof IStyledElementContext<?>)) {
            return null;
        }
        Context cx = Context.enter();
        try {
            String src = match.group(1);

            // The script is compiled on every call; nothing is cached.
            Script sc = cx.compileString(src, "Script Evaluation", 1, null);
            
            // Initialize the standard objects (Object, Function, etc).
            cx.initStandardObjects();

            // Don't wrap Java primitives as Java objects.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);

            // Create a scope that is a child scope of the current context scope.
            SimpleSubScope scope = new SimpleSubScope(((IStyledElementContext<? extends ISimpleContext>)context).getContextScope(), null);

            // Evaluate the script
            Object result = sc.exec(cx, scope);
            if(result==null) {
                return null;
            } else {
                return result.toString();
            }
            
        }
        catch(Exception ex) {
            // Any script error becomes null and a stack trace; the exception is not passed on.
            ex.printStackTrace();
            return null;
        }
        finally {
            // Exit from the context permanently
            org.mozilla.javascript.Context.exit();
        }
    }
    
}
