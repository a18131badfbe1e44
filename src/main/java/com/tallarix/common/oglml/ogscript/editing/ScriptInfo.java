/*
 * Inspects a Rhino scope for editor use, listing its functions and plain objects and describing
 * them as FunctionInformation records, call templates or SimpleTreeNode trees. Listings either
 * take only the scope's own properties or merge the whole parent-scope chain. The tree builders go
 * one level deeper by wrapping each found object in a new ScriptInfo. Function details come from
 * evaluating the function's toSource() in the scope, which needs a Rhino Context; one is entered
 * on demand when the thread has none.
 */
package com.tallarix.common.oglml.ogscript.editing;

import com.tallarix.common.oglml.utils.ObjectChoice;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class ScriptInfo {

	private Scriptable script;

	public ScriptInfo(Scriptable scriptable) {
		script = scriptable;
	}

	/**
	 * Walks from this scope up through its parent scopes and returns the first value bound to the
	 * name, so an inner binding hides an outer one; returns NOT_FOUND if no scope has it.
	 */
	private Object getFromScopes(String name) {
		for (Scriptable s = script; s != null; s = s.getParentScope()) {
			Object o = s.get(name, s);
			if (o != Scriptable.NOT_FOUND) {
				return o;
			}
		}
		return Scriptable.NOT_FOUND;
	}

	/**
	 * Builds a tree of root, then object-name nodes, then function-name leaves, each leaf holding
	 * the call template prefixed by the object name, for example "ui.show([msg]);\n". Objects come
	 * from the whole scope chain, but only each object's own functions are listed, and objects
	 * with no functions get no node.
	 */
	public SimpleTreeNode getObjectTemplates() {
		SimpleTreeNode root = new SimpleTreeNode(null, "root", null);
		Collection<ObjectChoice<String>> list = new LinkedList<ObjectChoice<String>>();

		String[] objs = getObjectList(true);
		if (objs != null) {
			for (String obj : objs) {
				Object objObj = getFromScopes(obj);
				if (objObj instanceof NativeObject) {
					ScriptInfo si = new ScriptInfo((NativeObject)objObj);
					ObjectChoice<String>[] templates = si.getFunctionTemplates(false);
					if (templates != null && templates.length > 0) {
						SimpleTreeNode parent = new SimpleTreeNode(root, obj, null);
						for (ObjectChoice<String> template : templates) {
							new SimpleTreeNode(parent, template.getName().trim(), obj+"."+template.getObject());
						}
					}
				}
			}
		}
		return root;
	}
	public SimpleTreeNode getObjectFunctions() {
		return getObjectFunctions(false);
	}
	/**
	 * Same tree shape as getObjectTemplates, but the leaves hold FunctionInformation records;
	 * sorted orders the object names alphabetically.
	 */
	public SimpleTreeNode getObjectFunctions(boolean sorted) {
		SimpleTreeNode root = new SimpleTreeNode(null, "root", null);

		String[] objs = getObjectList(true);
		if (sorted) { Arrays.sort(objs); }
		if (objs != null) {
			for (String obj : objs) {
				Object objObj = getFromScopes(obj);
				if (objObj instanceof NativeObject) {
					ScriptInfo si = new ScriptInfo((NativeObject)objObj);
					FunctionInformation[] templates = si.getFunctionInfos(false);
					if (templates != null && templates.length > 0) {
						SimpleTreeNode parent = new SimpleTreeNode(root, obj, null);
						for (FunctionInformation template : templates) {
							new SimpleTreeNode(parent, template.getName().trim(), template);
						}
					}
				}
			}
		}
		return root;
	}

	/**
	 * One record per function name, in listing order; all chooses own properties only or the whole
	 * scope chain.
	 */
	public FunctionInformation[] getFunctionInfos(boolean all) {
		Collection<FunctionInformation> ret = new LinkedList<FunctionInformation>();
		String[] functions = getFunctionList(all);
		if (functions != null) {
			for (String str : functions) {
				FunctionInformation functionInfo = getFunctionInformation(str);
				ret.add(functionInfo);
			}
		}
		return ret.toArray(new FunctionInformation[ret.size()]);
	}

	@SuppressWarnings("unchecked")
	public ObjectChoice<String>[] getFunctionTemplates(boolean all) {
		return getFunctionTemplates(all, false);
	}

	/**
	 * Each function becomes a choice named after it, whose value is a call with bracketed argument
	 * placeholders: f(a, b) gives "f([a], [b]);\n", and a function without arguments gives
	 * "f();\n".
	 */
	public ObjectChoice<String>[] getFunctionTemplates(boolean all, boolean sorted) {
		Collection<ObjectChoice<String>> ret = new LinkedList<ObjectChoice<String>>();
		String[] functions = getFunctionList(all);
		if (sorted) {
			Arrays.sort(functions);
		}
		if (functions != null) {
			for (String str : functions) {
				FunctionInformation functionInfo = getFunctionInformation(str);
				String args[] = functionInfo.getArguments();
				if (args != null) {
					boolean first = true;
					StringBuilder sb = new StringBuilder(str);
					sb.append('(');
					for (String arg : args) {
						if (!first) {
							sb.append(", ");
						}
						first = false;
						sb.append('[');
						sb.append(arg);
						sb.append(']');
					}
					sb.append(");\n");
					ret.add(new ObjectChoice<String>(str,sb.toString()));
				}
			}
		}
		return ret.toArray(new ObjectChoice[ret.size()]);
	}

	/**
	 * Keeps only String ids, so indexed properties are skipped, and only those whose value is an
	 * instance of clazz.
	 */
	protected String[] getPropertyList(Scriptable script, Class<?> clazz) {
		LinkedList<String> ids = new LinkedList<String>();
		for (Object id : script.getIds()) {
			if (id instanceof String) {
				Object o = script.get(id.toString(), script);
				if (clazz.isInstance(o)) {
					ids.add(id.toString());
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	protected String[] getAllPropertyList(Scriptable script, Class<?> clazz) {
		Scriptable start = script;
		// The insertion-ordered set drops names repeated in outer scopes and keeps each name at
		// the position where it was first seen, starting from the innermost scope.
		Set<String> ret = new LinkedHashSet<String>();
		while (start != null) {
			String[] result = getPropertyList(start, clazz);
			if (result != null) {
				for (String res : result) {
					ret.add(res);
				}
			}
			start = start.getParentScope();
		}
		return ret.toArray(new String[ret.size()]);
	}
	public String[] getObjectList(boolean all) {
		if (!all) {
			return getPropertyList(script, NativeObject.class);
		}
		else {
			return getAllPropertyList(script, NativeObject.class);
		}
	}

	public String[] getFunctionList(boolean all) {
		if (!all) {
			return getPropertyList(script, Function.class);
		}
		else {
			return getAllPropertyList(script, Function.class);
		}
	}

	/**
	 * Looks only in this scope, not in its parents, and returns null for a missing or
	 * non-Scriptable value.
	 */
	public ScriptInfo getScriptInfo(String objectName) {
		Object o = script.get(objectName, script);
		if (o instanceof Scriptable) {
			return new ScriptInfo((Scriptable)o);
		}
		else {
			return null;
		}
	}
	
	public FunctionInformation getFunctionInformation(final String functionName) {
		Context cx = Context.getCurrentContext();
		if (cx == null) {
			// no Context on this thread: re-enter inside one from the global factory
			Object ret = ContextFactory.getGlobal().call(new ContextAction() {
				@Override
				public Object run(Context cx) {
					return getFunctionInformation(functionName);
				}
			});
			if (ret instanceof FunctionInformation) {
				return (FunctionInformation)ret;
			}
			else {
				return null;
			}
		}
		// This changes the wrap factory of the current context, so the setting stays in effect for
		// later code using the same context.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		// The name is inserted verbatim into the evaluated text, so it must form a valid
		// expression in this scope; the resulting source string is what FunctionInformation
		// parses.
		Object source = cx.evaluateString(script, functionName+".toSource();", "", 1, null);
		FunctionInformation returnFunctionInformation = new FunctionInformation(functionName, source.toString());
		return returnFunctionInformation;

	}

}
