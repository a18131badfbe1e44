/*
 * Opens api-tag.xml and reads what its scripts stored in the panel.objects scope, then checks the
 * labels built from content functions and where they were placed.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The api tag: script libraries inline or by src, run on load or immediately, and a content
 * function whose XML is built in place of the tag.
 */
public class ApiTagTest {

	@Test
	public void librariesRunOnLoadOrImmediatelyAndContentIsBuiltInPlace() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "api-tag.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			// Load-time libraries run after the build, so the test polls for their result.
			waitFor(() -> root.getNamedScopeAttribute("panel.objects", "calls") != null);
			assertEquals("inline:a lib:b", root.getNamedScopeAttribute("panel.objects", "calls"));
			// The text "undefined", not null, is stored, so the immediate script did run.
			assertEquals("undefined", root.getNamedScopeAttribute("panel.objects", "immediate"),
					"an immediate api runs while building, before the load-time ones");

			JLabel built = (JLabel) panel.byId("content");
			assertEquals("built by api", built.getText());
			// Bounds are read on the Swing thread after layout.
			assertEquals(new Rectangle(10, 40, 300, 20), onEdt(built::getBounds), "built where the api tag stands");
			assertEquals("built from a document", ((JLabel) panel.byId("dom")).getText());
		}
	}
}
