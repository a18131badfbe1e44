/*
 * Works out how long a pause should last, using a stored default and an optional script condition.
 * evaluatePauseTime runs the condition with Rhino in a cached scope that holds execution, event
 * and, for Swing components, component and choice. Each distinct fixed script text is compiled
 * once. A Number result is used as the pause, false gives 0, and anything else or a failure gives
 * the stored pause time. run does nothing.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import javax.swing.JComponent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PauseTask extends ScriptRunnable {
    private static Logger cat = LoggerFactory.getLogger(PauseTask.class);

    /**
     * Stays 0 unless set by the three-argument constructor or setPauseTime.
     */
    private int pauseTime = 0;

    private String condition;

    //cache of definition scope
    private ScriptableObject scope = null;

    /**
     * Text and function from the last compile, reused while the ID-fixed script text stays the
     * same.
     */
    private String oldScript;
    private Function oldFunc;

    public PauseTask(IStyledElementContext context) {
        super(context);
    }

    public PauseTask(int pauseTime, IStyledElementContext context, String condition) {
        this(context);
        this.pauseTime = pauseTime;
        this.context = context;
        this.condition = condition;
    }

    public int evaluatePauseTime() {
        // A null or blank condition skips Rhino entirely.
        if(condition == null || condition.trim().isEmpty())
            return getPauseTime();

        String fixedScript = condition;

        //run the script now, just for these elements...
        try {
            Context cx = Context.enter();

            // The scope is built once and kept, so a choice bound by an earlier call stays visible
            // when the current component has none.
            if(scope == null) {
                scope = new OGScriptScope(context);
            }
            cx.getWrapFactory().setJavaPrimitiveWrap(false);

            scope.put("execution", scope, this);
            scope.put("event", scope, event);
            if(component instanceof JComponent) {
                Object choice = ((JComponent)component).getClientProperty("choice");
                if(choice != null)
                    scope.put("choice", scope, choice);

                scope.put("component", scope, component);
            }

            // Fixing runs before the cache check, so the cache is keyed on the fixed text, not the
            // raw condition.
            fixedScript = BasicIDFixer.fix(fixedScript, context);

            //now we compile the script
            Function func = oldFunc;
            if(oldFunc == null || !fixedScript.equals(oldScript)) {//only re-compile this if the fixed script changes...
                // Wrapping the condition in a function body lets it use return; a compile error is
                // caught below and falls back to the default.
                func = cx.compileFunction(scope, "function thisIsTheDashBoardReservedFunctionName(){\n" + fixedScript + "\n}", "Pause Evaluation", 1, null);
                oldFunc = func;
                oldScript = fixedScript;
            }

            Scriptable myThis = null;
            if(thisObj != null)
                        myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, thisObj, thisObj.getClass());

            // The script's this is the wrapped thisObj, or null when none is set.
            Object output = func.call(cx, scope, myThis, new Object[] {});
            
            // Unwrapping lets a Java Number or Boolean match the tests below; a number is
            // truncated, so 2.9 gives 2.
            if(output instanceof NativeJavaObject)
                output = ((NativeJavaObject)output).unwrap();

            //if the function returns a number, we return the number and exit
            if(output instanceof Number)
                return (int)((Number)output).intValue();

            //if the function returns a boolean false --> 0
            if(output instanceof Boolean) {
                // true keeps the default pause, false means no pause.
                if(!((Boolean)output).booleanValue())
                    return 0;
                else
                    return getPauseTime();
            }
            
            //if evaluates to anything else, we return the default
        } catch (Exception ex) {
            cat.debug("OGScript exception in " + fixedScript, ex);
            IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
            if(utils!=null)
                utils.debug("OGScript exception in " + fixedScript + "\n\n\nEXCEPTION:\n" + ex.getMessage());
        } finally {
            Context.exit();
        }

        // Reached on exceptions and on results such as strings or undefined.
        return getPauseTime();
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public Object run() {
        return null;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

}
