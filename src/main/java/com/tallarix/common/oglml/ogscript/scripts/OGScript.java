/*
 * Wraps a script, held either as source text or as an already compiled Rhino Function, and
 * produces the form to run each time it is requested. For text, a TASK body is first wrapped in a
 * reserved function that is then called. The optional IScriptFixer then rewrites the text, and
 * when a context is given, StringFixerRegistry fixes IDs, followed by a second fixer pass.
 * Functions pass through unchanged, and any other script object yields null.
 */
package com.tallarix.common.oglml.ogscript.scripts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IScriptFixer;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import org.mozilla.javascript.Function;

public class OGScript {
	private Object script;
	private IScriptFixer scriptFixer;
	private String scriptName;
	private ScriptType type;

	public OGScript(Object script, IScriptFixer scriptFixer, String scriptName, ScriptType type) {
		this.script = script;
		this.scriptFixer = scriptFixer;
		this.scriptName = scriptName;
		this.type = type;
	}

	public ScriptType getType() {
		return type;
	}

	/**
	 * Recomputes the fixed form on every call; nothing is cached.
	 */
	public Object getScript() {
		return fixedScript();
	}

	public Object getScript(IStyledElementContext context) {
		return fixedScript(context);
	}

	public IScriptFixer getScriptFixer() {
		return scriptFixer;
	}

	public String getScriptName() {
		return scriptName;
	}

	public Object fixedScript() {
		return fixedScript(null);
	}

	public Object fixedScript(IStyledElementContext context) {
		Object fixedScript = null;
		if (script instanceof CharSequence) {
			fixedScript = script.toString();
			if (type == ScriptType.TASK) {
				StringBuffer sb = new StringBuffer();
				// The two placeholders build singular or plural wording: ("", "above was") gives
				// "The line above was added ..." and ("s", "below were") gives "The lines below
				// were added ...".
				String comment = "/*********          The line%s %s added by DashBoard because ogScript tasks are functions.      *********/";
				sb.append("function thisIsTheDashBoardReservedFunctionName() {\n");
				sb.append(String.format(comment, "", "above was")).append("\n\n");
				sb.append(script.toString());
				sb.append("\n\n\n").append(String.format(comment, "s", "below were"));
				sb.append("\n}\n\nthisIsTheDashBoardReservedFunctionName()");
				sb.append("\n// This is the end of the ogScript");
				fixedScript = sb.toString();
			}
			if (scriptFixer != null) {
				fixedScript = scriptFixer.fixScript(fixedScript.toString());
				if (context != null) {
					fixedScript = StringFixerRegistry.getSingleton().fixID(fixedScript, context);
					if (scriptFixer != null) {
						fixedScript = scriptFixer.fixScript(fixedScript.toString());
					}
				}
			}
			else {
				if (context != null) {
					fixedScript = StringFixerRegistry.getSingleton().fixID(fixedScript, context);
				}
			}
		}
		else if (script instanceof Function) {
			fixedScript = script;
		}
		return fixedScript;
	}
}
