/*
 * Opens roots.xml and builds, on the Swing thread, a PlaceholderContext of context type opengear
 * with identifier frame-1 under the root context. It then asks ContextMatcher for opengear roots,
 * both from the root and from the placeholder.
 */
package com.tallarix.common.oglml.context;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.utils.XMLHelper;

import java.awt.Component;

import org.junit.jupiter.api.Test;

/**
 * Finding the product roots of a built panel: a placeholder for a device of the panel's device
 * type registers as one.
 */
public class ContextMatcherTest {

	@Test
	public void matcherFindsTheProductRootsOfItsType() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "roots.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			PlaceholderContext device = onEdt(() -> new PlaceholderContext(root, "frame-1",
					XMLHelper.parseXML("<context contexttype='opengear'/>").getDocumentElement(), null));
			ContextMatcher matcher = new ContextMatcher("opengear");

			// The root context is not an opengear root itself, yet getAllRoots finds the one
			// placeholder beneath it.
			assertNull(matcher.getNearestRoot(root));
			assertEquals(1, matcher.getAllRoots(root).length);
			assertSame(device, matcher.getRoot(root, "frame-1"));
			assertNull(matcher.getRoot(root, "frame-2"));
			// With a null identifier, the placeholder is its own root.
			assertSame(device, matcher.getRoot(device, null));
			assertTrue(matcher.matches(device, "frame-1"));
			assertFalse(matcher.matches(device, "frame-2"));
			assertEquals("frame-1", matcher.getNearestRootIdentifier(device));
			// A matcher for another type finds no root from the placeholder.
			assertNull(new ContextMatcher("other").getNearestRoot(device));
		}
	}
}
