/*
 * Tests the hide and reveal buttons, popup balloons, the help balloon, the memory meter and the
 * drop spot, all from one layout that each test opens anew. Popups are driven either by clicking
 * their button or by calling popup() on the BalloonTipControl that each popup button keeps as a
 * client property. Help balloons are not inside the panel, so findIn searches the whole window for
 * a showing instance. Checks that read or paint Swing components run inside onEdt.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.click;
import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static com.tallarix.common.oglml.elementfactories.LayoutTagsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.common.oglml.widgets.DropSpotPanel;
import com.tallarix.common.oglml.widgets.HTMLSnippetPane;
import com.tallarix.common.oglml.widgets.help.HelpBalloonTip;
import com.tallarix.swingbean.meter.LevelMeter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The hide and reveal buttons, popup, help, memory and dropspot tags, built by the root container
 * as the viewer builds them.
 */
public class PopupTagsTest {

	/**
	 * Tests the component itself before its children, depth-first. Only showing components match,
	 * so hidden instances of the type are passed over, although their children are still searched.
	 */
	private static <T> T findIn(Component comp, Class<T> type) {
		if (type.isInstance(comp) && comp.isShowing())
			return type.cast(comp);
		if (comp instanceof Container)
			for (Component child : ((Container) comp).getComponents()) {
				T found = findIn(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static BalloonTipControl balloon(PanelFixture panel, String id) {
		// The balloon controller lives in a client property of the popup's button. An id without
		// one yields null, and calling methods on that null fails.
		return (BalloonTipControl) ((JComponent) panel.byId(id)).getClientProperty(BalloonTipControl.PROP_BALLOON_TIP_CONTROL);
	}

	@Test
	public void hideAndRevealButtonsHideAndShowTheirTargets() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "popup-tags.xml")) {
			waitFor(() -> find(panel, "tabTwo") != null);
			// press triggers the button found under this id.
			panel.press("hideButton");
			waitFor(() -> !panel.byId("target").isVisible() && !panel.byId("target2").isVisible());
			assertTrue(panel.byId("other").isVisible());
			// the targetid list is shown and the hideid list hidden
			panel.press("revealButton");
			// The same button reveals both targetid entries and hides "other", in one action.
			waitFor(() -> panel.byId("target").isVisible() && panel.byId("target2").isVisible() && !panel.byId("other").isVisible());
			// revealing something in a tab selects its tab, revealing a popup opens it
			panel.press("revealTab");
			// Index 1 is the second tab, the one holding the revealed element.
			waitFor(() -> ((JTabbedPane) panel.byId("tabs")).getSelectedIndex() == 1);
			panel.press("revealPopup");
			waitFor(() -> balloon(panel, "pop3").isPopupVisible());
		}
	}

	@Test
	public void popupOpensABalloonWithItsFirstChildAndOneOfAGroupAtATime() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "popup-tags.xml")) {
			waitFor(() -> find(panel, "pop3") != null);
			assertEquals("Open", ((AbstractButton) panel.byId("pop1")).getText());
			// The popup's child is not registered until the balloon first opens.
			assertNull(find(panel, "inPop1"));
			click(panel.byId("pop1"));
			waitFor(() -> find(panel, "inPop1") != null && panel.byId("inPop1").isShowing());
			assertEquals(new Dimension(120, 40), panel.byId("inPop1").getPreferredSize());
			// Only the popup's first child is built, so "ignored", a later child, never appears,
			// even after opening.
			assertNull(find(panel, "ignored"));

			// popups of one group share a balloon place; others stay open beside them
			onEdt(() -> {
				// popup() is called on the event thread, as for any Swing change.
				balloon(panel, "pop2").popup();
				return null;
			});
			waitFor(() -> balloon(panel, "pop2").isPopupVisible());
			// pop1 closed when pop2 opened, because both belong to one group.
			assertFalse(balloon(panel, "pop1").isPopupVisible());
			onEdt(() -> {
				balloon(panel, "pop3").popup();
				return null;
			});
			waitFor(() -> balloon(panel, "pop3").isPopupVisible());
			// pop3 is in another group, so pop2 stays open beside it.
			assertTrue(balloon(panel, "pop2").isPopupVisible());
		}
	}

	@Test
	public void helpOpensABalloonWithItsText() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "popup-tags.xml")) {
			waitFor(() -> find(panel, "help") != null);
			assertEquals("?", ((AbstractButton) panel.byId("help")).getText());
			click(panel.byId("help"));
			// The balloon is searched for from the window, not from panel.container, because it is
			// not a descendant of the panel.
			waitFor(() -> findIn(SwingUtilities.getWindowAncestor(panel.container), HelpBalloonTip.class) != null);
			onEdt(() -> {
				HelpBalloonTip tip = findIn(SwingUtilities.getWindowAncestor(panel.container), HelpBalloonTip.class);
				// The title is expected as the tip's first child, and the text in an
				// HTMLSnippetPane somewhere below it.
				assertEquals("Help title", ((JLabel) tip.getComponent(0)).getText());
				HTMLSnippetPane text = findIn(tip, HTMLSnippetPane.class);
				assertEquals("Some help text", text.getDocument().getText(0, text.getDocument().getLength()).trim());
				return null;
			});
		}
	}

	@Test
	public void memoryShowsTheHeapInUseOnAnLedMeter() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "popup-tags.xml")) {
			waitFor(() -> find(panel, "memory") != null);
			onEdt(() -> {
				LevelMeter meter = (LevelMeter) panel.byId("memory");
				assertEquals(new Dimension(100, 20), meter.getPreferredSize());
				// With 20 LEDs across 100 pixels, each LED is about 5 pixels wide. The pixel at
				// (1,10) therefore falls in the first LED.
				assertEquals(20, meter.getTotalLEDs());
				BufferedImage image = new BufferedImage(meter.getWidth(), meter.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				meter.paint(g);
				g.dispose();
				// some heap is always in use, so the first LED is lit
				assertEquals(Color.GREEN.getRGB(), image.getRGB(1, 10));
				return null;
			});
		}
	}

	@Test
	public void dropspotIsAStyledPanelThatTakesDrops() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "popup-tags.xml")) {
			waitFor(() -> find(panel, "drop") != null);
			DropSpotPanel drop = assertInstanceOf(DropSpotPanel.class, panel.byId("drop"));
			// The background comes from the dropspot's style. A non-null drop target shows that
			// the panel accepts drops.
			assertEquals(new Color(0xcc, 0xcc, 0xff), drop.getBackground());
			assertNotNull(drop.getDropTarget());
		}
	}
}
