/*
 * Opens elements.xml and content.xml, presses buttons whose scripts find, change, move, anchor,
 * reload and replace elements, and checks the reported results and the Swing components
 * afterwards. Component state is read on the event dispatch thread through onEdt. waitFor covers
 * changes that land later, such as focus, the relayout after the frame grows and components
 * rebuilt by a reload.
 */
package com.tallarix.common.oglml.ogscript;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * ogscript's element functions (by id, moving, anchoring) and content changes from panel scripts.
 */
public class OGScriptElementsTest {

	/**
	 * Anything that is not a JLabel is cast to AbstractButton, so every element passed here must
	 * be one of the two.
	 */
	private static String text(Component comp) {
		return comp instanceof JLabel ? ((JLabel) comp).getText() : ((AbstractButton) comp).getText();
	}

	@Test
	public void elementsAreFoundChangedAndMovedById() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "elements.xml")) {
			panel.press("act");
			assertEquals("2 2 0 0 true true elements-inc.xml", panel.result("found"));
			waitFor(() -> panel.byId("btn2").isFocusOwner());
			Container abs = onEdt(() -> panel.byId("mover").getParent());
			// The casts drop fractions. With the mover at 50 by 20, the first size reported,
			// centring it gives halfWidth - 25 and halfHeight - 10.
			int halfWidth = (int) (abs.getWidth() * 0.5d), halfHeight = (int) (abs.getHeight() * 0.5d);
			assertEquals("20,30 40,50 " + halfWidth + "," + halfHeight + " " + (halfWidth - 25) + "," + (halfHeight - 10) + " 10,10",
					panel.result("moves"));
			assertEquals("50x20 80x40 60x30", panel.result("sizes"));
			// Expects the mover's index to be the last one, then 0, after it is moved to the back
			// and then to the front.
			assertEquals(abs.getComponentCount() - 1 + " 0", panel.result("order"));
			onEdt(() -> {
				assertFalse(panel.byId("btn").isEnabled());
				assertFalse(panel.byId("lbl").isVisible());
				assertEquals(Color.RED, panel.byId("lbl").getBackground());
				assertEquals(1, ((JTabbedPane) panel.byId("tabs")).getSelectedIndex());
				assertTrue(((JViewport) panel.byId("view").getParent()).getViewPosition().y > 0);
				for (Object twin : panel.container.getContext().getElementsById("twin"))
					assertEquals("Renamed", text((Component) twin));
				// The final bounds match the last move to 10,10 and the last size of 60 by 30.
				assertEquals(new Rectangle(10, 10, 60, 30), panel.byId("mover").getBounds());
				return null;
			});
		}
	}

	@Test
	public void anchorPointsTakeTopLeftBottomRightInThatOrder() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "elements.xml")) {
			panel.press("anchor");
			// Waiting for the result makes sure the anchor script has finished; the value itself
			// is not checked.
			panel.result("anchored");
			Window frame = SwingUtilities.getWindowAncestor(panel.container);
			onEdt(() -> {
				// Grows the frame by 100 by 50 so the anchored elements must move; validate lays
				// them out again.
				frame.setSize(frame.getWidth() + 100, frame.getHeight() + 50);
				frame.validate();
				return null;
			});
			// a keeps its distance to the bottom and right edges; b keeps its top and leaves its left
			waitFor(() -> panel.byId("a").getLocation().equals(new Point(110, 400)));
			assertEquals(new Point(0, 350), onEdt(() -> panel.byId("b").getLocation()));
		}
	}

	@Test
	public void reloadKeepsTheSelectionAndContentIsSetAndAppended() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "content.xml")) {
			// Waits until "split" exists, since the state below is set on it.
			waitFor(() -> panel.container.getContext().getElementsById("split") != null);
			Component tabs = panel.byId("tabs");
			onEdt(() -> {
				((JTabbedPane) tabs).setSelectedIndex(2);
				((JViewport) panel.byId("view").getParent()).setViewPosition(new Point(0, 300));
				((JSplitPane) panel.byId("split")).setDividerLocation(60);
				return null;
			});
			panel.press("reload");
			// A reload builds new components, so the test waits for a tabs component that differs
			// from the old one and has the saved index 2.
			waitFor(() -> panel.byId("tabs") != tabs && ((JTabbedPane) panel.byId("tabs")).getSelectedIndex() == 2);
			waitFor(() -> ((JViewport) panel.byId("view").getParent()).getViewPosition().y == 300);
			assertEquals(60, onEdt(() -> ((JSplitPane) panel.byId("split")).getDividerLocation()));

			Component target = panel.byId("target");
			panel.press("change");
			assertEquals("true true true true true false false", panel.result("changed"));
			// The target must end with four children, once the content has been replaced and the
			// appended elements added.
			waitFor(() -> ((Container) target).getComponentCount() == 4);
			onEdt(() -> {
				Component[] shown = ((Container) target).getComponents();
				assertEquals("Replaced Second Element Last",
						text(shown[0]) + " " + text(shown[1]) + " " + text(shown[2]) + " " + text(shown[3]));
				return null;
			});
		}
	}
}
