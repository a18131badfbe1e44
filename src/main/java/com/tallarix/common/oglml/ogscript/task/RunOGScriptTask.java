/*
 * Runs an OGScript as a Rhino function and returns its result. run enters a context, binds the
 * scope through setupEnvironment, turns the script into a function with wrapScriptInFunction, and
 * calls it through interpretScript. Failures are logged and reported to the context's script
 * utilities, and null is returned. The compiled function is cached by its fixed text between runs.
 */
package com.tallarix.common.oglml.ogscript.task;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.IScriptFixer;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import javax.swing.JComponent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class RunOGScriptTask<E> extends OGScriptAction<E> {
	// cache OG script function
	private String oldScript;
	private Function oldFunc;

	public RunOGScriptTask(IStyledElementContext<E> context, E comp, OGScript script) {
		super(context, comp, script);

	}
	private void setupEnvironment(Context jsContext) {
		jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
		setupScope();
	}
	/**
	 * Script text is fixed and compiled as function source, so the text must itself be a function
	 * expression. A script that is already a Function is used as is. Any other type yields null,
	 * and run then returns null.
	 */
	private Function wrapScriptInFunction(Context jsContext) {	
		// Generate a function from the script
		// Check if the script is string like or a function
		Function scriptFunction = null;
		Object fixedScript = scriptObj.getScript(oglmlContext);
		if (fixedScript instanceof CharSequence) { // we cannot do a binary compare since the fixerId can change for the comp 
			fixedScript = StringFixerRegistry.getSingleton().fixID(fixedScript, oglmlContext); 
			scriptFunction = oldFunc;
			if(oldFunc==null || !fixedScript.equals(oldScript)) { // remake function unless old one matches
				scriptFunction = jsContext.compileFunction(scope, 
						fixedScript.toString(), 
						scriptObj.getScriptName(), 1, null);
				oldFunc = scriptFunction;
				oldScript = fixedScript.toString();
			}
			
		} else if(fixedScript instanceof Function) {
			scriptFunction = (Function)scriptObj.getScript();
		}
		return scriptFunction;
		
	}
	
	/**
	 * The this object is thisObj if set. Otherwise it comes from the component's thisObj client
	 * property, wrapped as a Java object unless it is already Scriptable. With neither, the
	 * function is called with a null this. Java results are unwrapped so callers get the plain
	 * object.
	 */
	private Object interpretScript(Function funcToRun, Context jsContext)
	{
		// Runs the function and unwraps the result only if it is a Java object
		if(funcToRun!=null)
		{
			// must be a scriptable!
			Scriptable myThis = null;
			if(thisObj!=null) {
				myThis = jsContext.getWrapFactory().wrapAsJavaObject(jsContext, scope, thisObj, thisObj.getClass());
			}  else if(component instanceof JComponent) {
				Object possibleThis =  ((JComponent)component).getClientProperty("thisObj");
				// check what we got
				if(possibleThis!=null)
				{
					if(possibleThis instanceof Scriptable)
						myThis = (Scriptable) possibleThis;
					else // wrap in java obj
						possibleThis = jsContext.getWrapFactory().wrapAsJavaObject(jsContext, scope, possibleThis, possibleThis.getClass());
				}
				if(possibleThis instanceof Scriptable)
					myThis = (Scriptable)possibleThis;
			}
			
			Object output = funcToRun.call(jsContext, scope, myThis, new Object[] {});
			if(output instanceof NativeJavaObject)
			{
				output = ((NativeJavaObject)output).unwrap();
			}
			return output;
		}
		return null;
		
		
	}
	@Override
	public Object run() {
		try {
			Context jsContext = Context.enter();
			setupEnvironment(jsContext);
			Function funcToRun = wrapScriptInFunction(jsContext);
			return interpretScript(funcToRun, jsContext);
			
		} catch(Exception ex) {
			Object scriptBody = scriptObj.getScript(oglmlContext);
			log.debug("OGScript exception in "+scriptBody, ex);
			IOGScriptUtils utils = (IOGScriptUtils)oglmlContext.getAttribute("OGScriptUtils");
			if(utils!=null) {
				// Builds a report with the script name, its body, the exception class and message,
				// and every stack frame, ending with a separator line.
				StringBuffer sb = new StringBuffer();
				sb.append(String.format("OGScript exception in script named >>>%s<<< with content\n", scriptObj.getScriptName()));
				sb.append(scriptBody);
				sb.append("\n\n");
				sb.append("EXCEPTION MESSAGE:\n");
				sb.append(ex.getClass().getName()+": "+ex.getMessage());
				
				for( StackTraceElement e : ex.getStackTrace())
					sb.append(String.format("\n    at %s", e));
				sb.append("\n--------------------------------------------------------------------------------");
				utils.debug(sb.toString());
			}
		} finally {
			// Exits only when a context is current on this thread.
			if (Context.getCurrentContext() != null)
				Context.exit();
		}
		return null;
	}

	
	/**
	 * Returns null for a null script or empty script text, so callers must check for null.
	 * Otherwise the script is wrapped as a task-type OGScript.
	 */
	public static <E> ScriptRunnable<E> createRunnable(IStyledElementContext<E> compContext, E comp, Object script, IScriptFixer scriptFixer, String scriptName) 
	{
		if(script==null) return null;
		if(script instanceof CharSequence && script.toString().isEmpty())
			return null;
		
		OGScript myScript = new OGScript(script, scriptFixer, scriptName, ScriptType.TASK);
		return new RunOGScriptTask<E>(compContext, comp, myScript);
	}
	


}
