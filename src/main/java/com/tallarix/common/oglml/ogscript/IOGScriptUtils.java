/*
 * Script support services: debug output and the current user's name.
 */
package com.tallarix.common.oglml.ogscript;

public interface IOGScriptUtils {
	public void debug(String str);

	public String getCurrentUser();
}
