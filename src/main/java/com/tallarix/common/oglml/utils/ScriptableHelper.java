/*
 * Runs script text in an element context's scope and wraps the resulting JavaScript object so Java
 * code can set properties on it and call its functions by name with typed results. Each entry
 * point enters a Rhino Context only when none is active on the thread and exits only the one it
 * entered, so calls nest inside an outer context without closing it. Missing or non-function
 * members fall back to a caller-supplied default.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

public class ScriptableHelper {

	/**
	 * Returns null when the script's final value is not a ScriptableObject, e.g. a script ending
	 * in a number.
	 */
	public static ScriptableObject createScriptableObject(String script,IStyledElementContext context) {
		Context ctx = Context.getCurrentContext();
		boolean exit = false;
		if (ctx == null) {
			exit = true;
			ctx = Context.enter();
			// With primitive wrapping off, Java strings and numbers reach scripts as JavaScript
			// primitives.
			ctx.getWrapFactory().setJavaPrimitiveWrap(false);
		}
		try {
			Script s = ctx.compileString(script,"Script Model",1,null);
			Object result = s.exec(ctx,context.getContextScope());
			if (result instanceof ScriptableObject) return (ScriptableObject) result;
		} finally {
			if (exit) Context.exit();
		}
		return null;
	}

	public static ScriptableHelper createScriptableHelper(String script,IStyledElementContext context) {
		ScriptableObject so = createScriptableObject(script,context);
		if (so != null) return new ScriptableHelper(so);
		return null;
	}

	private static final Object[] NO_ARGS = new Object[0];

	private ScriptableObject so;
	public ScriptableHelper(ScriptableObject so) {
		this.so = so;
	}

	public void setScriptProperty(String property,Object obj) {
		so.put(property,so,obj);
	}

	public ScriptableObject getScriptHelper() {
		return so;
	}

	public static final String RESP_DEFAULT = "default";

	public String callString(String methodName,Object[] args,String defaultValue) {
		Object o = call(methodName,args,(Object) defaultValue);
		if (o != null) return o.toString();
		return null;
	}

	/**
	 * Any numeric result is truncated to int, e.g. 3.7 becomes 3; non-numeric results give null.
	 */
	public Integer callInteger(String methodName,Object[] args,Integer defaultValue) {
		Object o = call(methodName,args,(Object) defaultValue);
		if (o instanceof Number) return ((Number) o).intValue();
		return null;
	}

	/**
	 * Only Boolean.TRUE yields true; any other non-null result, including the string "true",
	 * yields false.
	 */
	public Boolean callBoolean(String methodName,Object[] args,Boolean defaultValue) {
		Object o = call(methodName,args,(Object) defaultValue);
		if (o != null) return Boolean.TRUE.equals(o);
		return null;
	}

	public Object call(String methodName,Object[] args,Object defaultValue) {
		if (args == null) args = NO_ARGS;
		ScriptableObject so = getScriptHelper();
		boolean exitContext = false;
		Context ctx = Context.getCurrentContext();
		if (ctx == null) {
			ctx = Context.enter();
			ctx.getWrapFactory().setJavaPrimitiveWrap(false);
			exitContext = true;
		}
		try {
			Object func = so.get(methodName);
			if (!(func instanceof Function)) return defaultValue;
			Object result = ((Function) func).call(ctx,so,so,args);
			// Wrapped Java objects are unwrapped so callers receive the underlying Java instance.
			if (result instanceof NativeJavaObject) result = ((NativeJavaObject) result).unwrap();
			return result;
		} finally {
			if (exitContext) Context.exit();
		}
	}

	public boolean isTrue(String str) {
		return "true".equals(str);
	}

	public boolean isFalse(String str) {
		return "false".equals(str);
	}

	public static final String PROP_MODEL = "model";
	public static final String FUNC_MODEL_SET = "modelOpened";
}
