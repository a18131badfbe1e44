/*
 * OGScript wraps TASK source in a callable function; API source is left unwrapped.
 */
package com.tallarix.common.oglml.ogscript.scripts;

public enum ScriptType {
	API, TASK;
}
