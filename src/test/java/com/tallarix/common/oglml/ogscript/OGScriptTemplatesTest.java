/*
 * Finds the "ogscriptGlobals" map on the root context of a data.xml panel. For each of five global
 * objects it asks that object's factory for its script templates. The set of template names must
 * equal the script-visible function names of the matching commands class, every template must
 * start with "object.function(", and no name may appear twice.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ObjectChoice;

import java.awt.Component;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The script templates that the panel's script globals give for each global object.
 */
public class OGScriptTemplatesTest {

	/** The functions a script sees on an object of the class. */
	private static Set<String> scriptFunctions(Class<?> type) {
		Set<String> names = new TreeSet<>();
		// getMethods returns every public method including inherited ones. Static methods are
		// dropped, as are methods declared by Object and overrides of toString, equals and
		// hashCode, whose declaring class is the subclass. Because the TreeSet keeps each name
		// once, overloads count as one function.
		for (Method method : type.getMethods())
			if (!Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class
					&& !Set.of("toString", "equals", "hashCode").contains(method.getName()))
				names.add(method.getName());
		return names;
	}

	@Test
	public void eachGlobalObjectHasOneTemplatePerScriptFunction() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "data.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			// The context is read on the event thread.
			Map<?, ?> globals = onEdt(() -> (Map<?, ?>) root.getAttribute("ogscriptGlobals"));
			Map<String, Class<?>> objects = Map.of("ogscript", OGScriptCommands.class, "rosstalk", RossTalkCommands.class,
					"vdcp", VDCPCommands.class, "amp", AMPCommands.class, "robot", RobotCommands.class);
			for (Map.Entry<String, Class<?>> object : objects.entrySet()) {
				String name = object.getKey();
				@SuppressWarnings("unchecked")
				ObjectChoice<String>[] templates = (ObjectChoice<String>[]) ((IOGScriptObjectFactory<Component>) globals.get(name))
						.getGlobalScriptTemplates(name, root);
				Set<String> names = new TreeSet<>();
				for (ObjectChoice<String> template : templates) {
					names.add(template.getName());
					assertTrue(template.getObject().startsWith(name + "." + template.getName() + "("), template.getObject());
				}
				assertEquals(scriptFunctions(object.getValue()), names, name);
				// Equal counts mean no two templates share a name. Together with the set check
				// above, this gives exactly one template per function.
				assertEquals(templates.length, names.size(), name);
			}
		}
	}
}
