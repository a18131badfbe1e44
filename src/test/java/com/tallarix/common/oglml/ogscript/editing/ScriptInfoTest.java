/*
 * Builds a Rhino scope holding a top-level function add and an object util with two functions. It
 * then checks what ScriptInfo derives from that scope: add's argument names and whether it returns
 * a value, a template tree with one node per object and one call template per function, and a
 * function tree whose leaves hold FunctionInformation.
 */
package com.tallarix.common.oglml.ogscript.editing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.swingbean.tree.SimpleTreeNode;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * What a script editor reads from a script scope: its objects, their functions and call templates.
 */
public class ScriptInfoTest {

	@Test
	public void scopeGivesObjectsFunctionsAndCallTemplates() {
		ScriptableObject scope;
		// Context.enter binds a Rhino context to this thread, and exit in the finally block
		// releases it. The scope is read by ScriptInfo after the exit.
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			// add returns a value and takes a and b. twice takes x and returns, while log takes
			// nothing and returns nothing.
			cx.evaluateString(scope, "function add(a, b) { return a + b; }"
					+ " var util = { twice: function(x) { return 2 * x; }, log: function() { print('x'); } };", "test", 1, null);
		} finally {
			Context.exit();
		}
		ScriptInfo info = new ScriptInfo(scope);

		FunctionInformation add = info.getFunctionInformation("add");
		assertArrayEquals(new String[] { "a", "b" }, add.getArguments());
		assertTrue(add.getHasReturn());

		SimpleTreeNode templates = info.getObjectTemplates();
		// Only util counts as an object. The top-level add function gets no object node.
		assertEquals(1, templates.getChildCount());
		SimpleTreeNode util = (SimpleTreeNode)templates.getChildAt(0);
		assertEquals("util", util.toString());
		assertEquals(2, util.getChildCount());
		// A call template puts each argument name in brackets and ends with ";" and a newline. For
		// twice(x) this gives "util.twice([x]);".
		assertEquals("util.twice([x]);\n", ((SimpleTreeNode)util.getChildAt(0)).getObject());
		assertEquals("util.log();\n", ((SimpleTreeNode)util.getChildAt(1)).getObject());

		// The first child of the function tree is util's node, and its second child is log.
		SimpleTreeNode functions = (SimpleTreeNode)info.getObjectFunctions(true).getChildAt(0);
		assertEquals(2, functions.getChildCount());
		FunctionInformation log = (FunctionInformation)((SimpleTreeNode)functions.getChildAt(1)).getObject();
		assertEquals(0, log.getArguments().length);
		assertFalse(log.getHasReturn());
	}
}
