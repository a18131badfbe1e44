/*
 * Works out how long to pause, either as a fixed time or as the result of a script condition run
 * in Rhino. evaluatePauseTime compiles the condition as the body of a wrapper function over a
 * sub-scope of the element context, caches the compiled function by its fixed text, and maps the
 * script's result to a time. run itself does nothing and returns null.
 */
package com.tallarix.common.oglml.ogscript.task;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import javax.swing.JComponent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PauseTask<E> extends ScriptRunnable<E> {
	private static Logger cat = LoggerFactory.getLogger(PauseTask.class);
	private int pauseTime = 0;
	private String condition;
	private ScriptableObject scope = null;
	private String oldScript;
	private Function oldFunc;
	
	
	public PauseTask(IStyledElementContext<E> context) {
		super(context);
	}
	
	public PauseTask(int pauseTime, IStyledElementContext<E> context, String condition) {
		this(context);
		this.pauseTime = pauseTime;
		this.oglmlContext = context;
		this.condition = condition;
	}
	
	/**
	 * A null or blank condition returns the fixed time. A numeric result is truncated, so 2.7
	 * gives 2. A false result gives 0 and a true result gives the fixed time. Any other result, or
	 * a script failure, also falls back to the fixed time.
	 */
	public int evaluatePauseTime() {
		if(condition==null || condition.trim().isEmpty()) {
			return getPauseTime();
		}
		
		String fixedScript = condition;
		try {
			Context cx = Context.enter();
			if(scope==null) {
				scope = new SimpleSubScope(oglmlContext);
			}
			// Keeps Java strings, numbers and booleans returned from Java calls as plain
			// JavaScript values, so the condition can compare them directly.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			
			scope.put("execution", scope, this);
			scope.put("event", scope, event);
			
			if(component instanceof JComponent) {
				Object choice = ((JComponent) component).getClientProperty("choice");
				if(choice!=null)
					scope.put("choice", scope, choice);
				scope.put("component", scope, component);
			}

			fixedScript = StringFixerRegistry.getSingleton().fixID(fixedScript, oglmlContext);

			// Recompiles only when the fixed text differs from the cached text.
			Function func = oldFunc;
			if(oldFunc==null || !fixedScript.equals(oldScript)) {
				func = cx.compileFunction(scope,
						"function thisIsTheDashBoardReservedFunctionName(){\n" +
								fixedScript+"\n}",
						"Pause Evaluation", 1, null);
				oldFunc = func;
				oldScript = fixedScript;
			}
			
			Scriptable myThis  = null;
			if(thisObj!=null)
				myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, thisObj, thisObj.getClass());
			
			
			Object output = func.call(cx, scope, myThis, new Object[] {});
			if(output instanceof NativeJavaObject) {
				NativeJavaObject njo = (NativeJavaObject)output;
				output = njo.unwrap();
			}
			if(output instanceof Number)
				return ((Number) output).intValue();
			else if(output instanceof Boolean) {
				if(!((Boolean)output).booleanValue())
					return 0;
				else
					return getPauseTime();
			}
			
		} catch(Exception ex) {
			cat.debug("OGScript exception in "+fixedScript, ex);
			IOGScriptUtils utils = (IOGScriptUtils)oglmlContext.getAttribute("OGScriptUtils");
			if(utils!=null) {
				utils.debug("OGScript exception in "+fixedScript+"\n\n\nEXCEPTION:\n"+ex.getMessage());
			}
			
		} finally {
			// Every enter needs a matching exit on this thread, including after a script error.
			Context.exit();
		}
		return getPauseTime();
	}
	
	public int getPauseTime() {
		return pauseTime;
	}
	
	public void setPauseTime(int pauseTime) {
		this.pauseTime = pauseTime;
	}
	

	@Override
	public Object run() {
		return null;
	}
}
