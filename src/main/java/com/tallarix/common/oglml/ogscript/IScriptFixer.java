/*
 * Rewrites script source text and returns the resulting script.
 */
package com.tallarix.common.oglml.ogscript;

public interface IScriptFixer {
	public String fixScript(String script);
}
