/*
 * Opens ogscript-tag.xml and watches the "panel.objects" named scope, where the panel's scripts
 * record what ran. It waits for "online" before checking the load results, then fires a click on
 * the targeted element and a tab change. After the fixture is closed it checks that the close
 * handler ran and that the load handler still ran only once.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.click;
import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/**
 * The ogscript tag: load and close handlers, handlers attached to other elements by targetid, the
 * tab pane's onchange and the use attribute.
 */
public class OGScriptTagTest {

	@Test
	public void loadCloseTargetedAndTabChangeHandlersRun() throws Exception {
		// Declared outside the try block so that the scope can still be read after the panel has
		// been closed.
		IPropertyMap<String, Object> objects;
		try (PanelFixture panel = PanelFixture.open(getClass(), "ogscript-tag.xml")) {
			IStyledElementContext<Component> root = panel.container.getContext();
			// Nothing in the scope is checked until "online" appears, which marks that the load
			// scripts have run.
			waitFor(() -> root.getNamedScopeAttribute("panel.objects", "online") != null);
			objects = root.getNamedScope("panel.objects");
			assertEquals(1, ((Number) objects.get("loads")).intValue());
			assertEquals("ran", objects.get("attribute"), "the script attribute stands before the text");
			assertNull(objects.get("text"));
			assertNull(objects.get("offline"), "a panel that is not offline skips use=\"offline\"");
			assertNull(objects.get("closed"));

			click(panel.byId("target"));
			waitFor(() -> "MouseEvent".equals(objects.get("clicked")));

			onEdt(() -> {
				((JTabbedPane) panel.byId("tabs")).setSelectedIndex(1);
				return null;
			});
			// The tab handler's value only reaches this string after setSelectedIndex(1) changes
			// the selection.
			waitFor(() -> "1 Second".equals(objects.get("tab")));
		}
		assertEquals("ran", objects.get("closed"));
		assertEquals(1, ((Number) objects.get("loads")).intValue());
	}
}
