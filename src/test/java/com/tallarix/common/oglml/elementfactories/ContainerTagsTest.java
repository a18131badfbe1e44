/*
 * Opens one XML resource per group of container tags and waits, with LayoutTagsTest.find, until
 * the children that are built later exist. It then checks bounds, layout constraints and Swing
 * state, mostly on the Swing thread. It covers abs edges and virtual space, table cells and
 * collisions, borderlayout and flow, tabs, splits, simplegrid balloons, drawers and pagers. It
 * also covers the attributes all containers take: type, scroll, styles, context menu and wait.
 */
package com.tallarix.common.oglml.elementfactories;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static com.tallarix.common.oglml.elementfactories.LayoutTagsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.PanelFixture;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.PageScrollingViewer;
import com.tallarix.swingbean.PageScrollingViewport;
import com.tallarix.swingbean.drawer.TabPanel;
import com.tallarix.swingbean.ui.HiddenTabUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The container tags and the attributes every container takes, built by the root container as the
 * viewer builds them.
 */
public class ContainerTagsTest {

	/**
	 * Reads a component's bounds on the Swing thread.
	 */
	private static Rectangle bounds(PanelFixture panel, String id) throws Exception {
		return onEdt(() -> panel.byId(id).getBounds());
	}

	/**
	 * StyledTablePanel keeps each cell's GridBagConstraints as a client property of the cell; the
	 * cast fails for any other value.
	 */
	private static GridBagConstraints cell(PanelFixture panel, String id) {
		return (GridBagConstraints) ((JComponent) panel.byId(id)).getClientProperty(StyledTablePanel.PROP_GRID_CONSTRAINTS);
	}

	/**
	 * Depth-first search for the first showing JPopupMenu at or below the component; gives null
	 * when there is none.
	 */
	private static JPopupMenu showingPopupMenu(Component comp) {
		if (comp instanceof JPopupMenu && comp.isShowing())
			return (JPopupMenu) comp;
		if (comp instanceof Container)
			for (Component child : ((Container) comp).getComponents()) {
				JPopupMenu found = showingPopupMenu(child);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void absPlacesChildrenByTheirEdgesAndScalesAVirtualSpace() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "abs-tags.xml")) {
			waitFor(() -> find(panel, "inVirtual") != null && find(panel, "inAspect") != null);
			// The parent's bounds are the reference for children anchored to the right or bottom
			// edge.
			Rectangle root = onEdt(() -> panel.byId("tl").getParent().getBounds());
			assertEquals(new Rectangle(10, 10, 80, 20), bounds(panel, "tl"));
			// br is 80 by 20 with a 10 px margin, so x is the width minus 90 and y is the height
			// minus 30.
			assertEquals(new Rectangle(root.width - 90, root.height - 30, 80, 20), bounds(panel, "br"));
			// Left and right edges of 100 each leave the root width minus 200.
			assertEquals(new Rectangle(100, 40, root.width - 200, 20), bounds(panel, "stretch"));
			// 100x100 virtual units in 200x100 pixels: each axis scales on its own ...
			waitFor(() -> panel.byId("inVirtual").getBounds().equals(new Rectangle(20, 10, 100, 50)));
			// ... unless the aspect is preserved
			waitFor(() -> panel.byId("inAspect").getBounds().equals(new Rectangle(10, 10, 50, 50)));
		}
	}

	@Test
	public void tableLaysCellsOutBySpansWeightsAndInsetsAndReportsACollision() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "table-tags.xml")) {
			waitFor(() -> find(panel, "cellD") != null && find(panel, "clash") != null);
			GridBagConstraints a = cell(panel, "cellA");
			// cellA spans two rows and fills in both directions.
			assertEquals(2, a.gridheight);
			assertEquals(GridBagConstraints.BOTH, a.fill);
			GridBagConstraints b = cell(panel, "cellB");
			assertEquals(1, b.gridx);
			assertEquals(2, b.gridwidth);
			// Insets are top 5, left 6, bottom 7 and right 8.
			assertEquals(new Insets(5, 6, 7, 8), b.insets);
			// the second row starts after the cell that spans two rows
			GridBagConstraints c = cell(panel, "cellC");
			assertEquals(1, c.gridx);
			assertEquals(1, c.gridy);
			assertEquals(GridBagConstraints.EAST, c.anchor);
			GridBagConstraints d = cell(panel, "cellD");
			// cellD follows cellC in the same row at column 2, with a width weight of 2.
			assertEquals(2, d.gridx);
			assertEquals(2.0, d.weightx);
			assertEquals(GridBagConstraints.WEST, d.anchor);

			// The table settles asynchronously, so cellA's height is polled.
			waitFor(() -> panel.byId("cellA").getHeight() == 120);
			assertEquals(new java.awt.Dimension(60, 30), onEdt(() -> panel.byId("cellC").getSize()));
			// cellA sits at x 0, so cellB begins at cellA's width plus cellB's left inset of 6.
			assertEquals(bounds(panel, "cellA").width + 6, bounds(panel, "cellB").x);

			// two cells claiming one place: the table of wait="true" shows the error
			JLabel clash = (JLabel) panel.byId("clash");
			// The error is shown in red.
			assertEquals(Color.RED, clash.getForeground());
			assertTrue(clash.getText().contains("TableCollisionException: Collision in table at [2, 1]"), clash.getText());
		}
	}

	@Test
	public void borderlayoutAnchorsAndLocksAndFlowAlignsSpacesAndFills() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "box-tags.xml")) {
			waitFor(() -> find(panel, "center") != null && find(panel, "lockedChild") != null && find(panel, "g4") != null);
			onEdt(() -> {
				// BorderLayout regions are read on the Swing thread, and each id must sit in its
				// own region.
				BorderLayout border = (BorderLayout) ((Container) panel.byId("border")).getLayout();
				assertSame(panel.byId("north"), border.getLayoutComponent(BorderLayout.NORTH));
				assertSame(panel.byId("south"), border.getLayoutComponent(BorderLayout.SOUTH));
				assertSame(panel.byId("west"), border.getLayoutComponent(BorderLayout.WEST));
				assertSame(panel.byId("east"), border.getLayoutComponent(BorderLayout.EAST));
				assertSame(panel.byId("center"), border.getLayoutComponent(BorderLayout.CENTER));
				return null;
			});
			// grow="center" keeps the child's 40x20 aspect, fitted and centred in 200x150
			waitFor(() -> panel.byId("lockedChild").getBounds().equals(new Rectangle(0, 25, 200, 100)));

			// align right, hspace 5, vspace 4: three 40 wide labels fit in 150, the fourth wraps
			waitFor(() -> panel.byId("f4").getY() == 28);
			assertEquals(new Rectangle(15, 4, 40, 20), bounds(panel, "f1"));
			assertEquals(105, bounds(panel, "f3").x);
			assertEquals(105, bounds(panel, "f4").x);

			// fills: the first line spans the width, the lines share the height
			waitFor(() -> panel.byId("g3").getX() + panel.byId("g3").getWidth() == 149);
			// g1 starting at 1 and g3 ending at 149 show the first line stretched across the
			// width.
			assertEquals(1, bounds(panel, "g1").x);
			assertTrue(bounds(panel, "g1").height > 30);
			// g4 keeps its 40 px width.
			assertEquals(40, bounds(panel, "g4").width);
		}
	}

	@Test
	public void tabAndSplitHoldTheirChildren() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "tab-tags.xml")) {
			waitFor(() -> find(panel, "second") != null && find(panel, "q1") != null && find(panel, "splitBottom") != null
					&& find(panel, "badSplit") != null);
			JTabbedPane tabs = (JTabbedPane) panel.byId("tabs");
			onEdt(() -> {
				assertEquals(3, tabs.getTabCount());
				assertEquals("First", tabs.getTitleAt(0));
				assertEquals("Lazy", tabs.getTitleAt(2));
				assertEquals(SwingConstants.BOTTOM, tabs.getTabPlacement());
				// The second tab is selected at start.
				assertEquals(1, tabs.getSelectedIndex());
				JTabbedPane noTabs = (JTabbedPane) panel.byId("noTabs");
				// HiddenTabUI hides the tab strip, while the pane still holds both tabs.
				assertInstanceOf(HiddenTabUI.class, noTabs.getUI());
				assertEquals(2, noTabs.getTabCount());
				return null;
			});
			// the delayed tab is built when it is first shown
			assertNull(find(panel, "lazyLabel"));
			onEdt(() -> {
				tabs.setSelectedIndex(2);
				return null;
			});
			waitFor(() -> find(panel, "lazyLabel") != null);
			// Building the lazy tab fills it in place, so the title and the tab count stay the
			// same.
			assertEquals("Lazy", tabs.getTitleAt(2));
			assertEquals(3, tabs.getTabCount());

			JSplitPane split = (JSplitPane) panel.byId("split");
			assertSame(panel.byId("splitLeft"), split.getLeftComponent());
			assertSame(panel.byId("splitRight"), split.getRightComponent());
			// The resize weights come from the tags: 0.75 for the horizontal split and 0.25 for
			// the vertical one.
			assertEquals(0.75, split.getResizeWeight());
			JSplitPane vsplit = (JSplitPane) panel.byId("vsplit");
			assertEquals(JSplitPane.VERTICAL_SPLIT, vsplit.getOrientation());
			assertEquals(0.25, vsplit.getResizeWeight());
			// a third child is refused
			JLabel bad = (JLabel) panel.byId("badSplit");
			assertTrue(bad.getText().contains("Split panes can only contain 2 elements"), bad.getText());
		}
	}

	@Test
	public void simplegridCollapsesIntoABalloonWhenSmallerThanItsPopupSize() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "grid-tags.xml")) {
			// h1 belongs to the large grid.
			waitFor(() -> find(panel, "h1") != null);
			// the large grid shows its children in place
			assertTrue(onEdt(() -> panel.byId("h1").isShowing()));
			// the small one turns into a combo that opens a balloon with the grid
			waitFor(() -> ((Container) panel.byId("small")).getComponentCount() == 1
					&& ((JComponent) ((Container) panel.byId("small")).getComponent(0)).getClientProperty("ComboBalloonTipControl") != null);
			ComboBalloonTipControl combo = onEdt(() -> (ComboBalloonTipControl) ((JComponent) ((Container) panel.byId("small")).getComponent(0))
					.getClientProperty("ComboBalloonTipControl"));
			assertEquals("Grid", ((JLabel) combo.getLabel()).getText());
			// The grid's children are not built until the balloon opens.
			assertNull(find(panel, "g1"));
			onEdt(() -> {
				// Opening the balloon from the label builds and shows the grid.
				combo.popup(combo.getLabel());
				return null;
			});
			waitFor(() -> find(panel, "g2") != null && panel.byId("g2").isShowing());
			assertTrue(combo.isPopupVisible());

			// rows and cols give a 2 by 2 grid
			Point[] at = onEdt(() -> new Point[] { panel.byId("q1").getLocation(), panel.byId("q2").getLocation(),
					panel.byId("q3").getLocation(), panel.byId("q4").getLocation() });
			// Each cell is 100 by 30, so q2 sits one column to the right and q3 one row down.
			assertEquals(new Point(0, 0), at[0]);
			assertEquals(new Point(100, 0), at[1]);
			assertEquals(new Point(0, 30), at[2]);
			assertEquals(new Point(100, 30), at[3]);
		}
	}

	@Test
	public void drawerAndDrawerlayoutShowContentAndSlideDrawersOut() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "drawer-tags.xml")) {
			waitFor(() -> find(panel, "content") != null && find(panel, "westDrawer") != null && find(panel, "oldContent") != null);
			JComponent west = (JComponent) panel.byId("westDrawer");
			// Each drawer's tab is stored as a client property on the drawer.
			TabPanel westTab = (TabPanel) west.getClientProperty(TabPanel.TAB_PANEL);
			TabPanel northTab = (TabPanel) ((JComponent) panel.byId("northDrawer")).getClientProperty(TabPanel.TAB_PANEL);
			assertEquals("West drawer", westTab.getText());
			assertTrue(westTab.isVisible());
			// The north tab is hidden while the west tab shows.
			assertTrue(!northTab.isVisible());
			assertTrue(panel.byId("content").getWidth() > 0);
			// A closed drawer's parent has zero width.
			assertEquals(0, west.getParent().getWidth());

			// the tab slides its drawer out; a hidden tab's drawer opens from code
			onEdt(() -> {
				westTab.doClick();
				return null;
			});
			// The open west drawer is 100 px wide.
			waitFor(() -> west.getParent().getWidth() == 100);
			onEdt(() -> {
				// The root reveal listener opens the drawer named by its id even though that
				// drawer's tab is hidden.
				panel.container.getContext().getRootRevealListener().revealStateChange(null, "northDrawer", 0, false);
				return null;
			});
			waitFor(() -> panel.byId("northDrawer").getParent().getHeight() == 50);
			// The old-style drawer content still shows.
			assertTrue(panel.byId("oldContent").isShowing());
		}
	}

	@Test
	public void pagerTurnsThePagesOfItsViewAndOfAScriptModel() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "pager-tags.xml")) {
			waitFor(() -> find(panel, "tall") != null && find(panel, "modelLabel") != null);
			PageScrollingViewer pager = (PageScrollingViewer) panel.byId("pager");
			BorderLayout layout = (BorderLayout) pager.getLayout();
			// A pager's BorderLayout holds the viewport in the centre and the next-page button in
			// the south.
			PageScrollingViewport viewport = (PageScrollingViewport) layout.getLayoutComponent(BorderLayout.CENTER);
			AbstractButton next = (AbstractButton) layout.getLayoutComponent(BorderLayout.SOUTH);
			waitFor(() -> next.isVisible() && next.isEnabled() && viewport.getHeight() == 100);
			// The view spans three viewport pages.
			assertEquals(3, viewport.getNumPages(false));
			onEdt(() -> {
				next.doClick();
				return null;
			});
			// One page is one viewport height, so the first press of next moves the view to y 100.
			waitFor(() -> viewport.getViewPosition().y == 100);

			PageScrollingViewer modelPager = (PageScrollingViewer) panel.byId("modelPager");
			// The model pager's east button turns a page of the script model, whose label then
			// shows Page 2.
			AbstractButton right = (AbstractButton) ((BorderLayout) modelPager.getLayout()).getLayoutComponent(BorderLayout.EAST);
			onEdt(() -> {
				right.doClick();
				return null;
			});
			waitFor(() -> "Page 2".equals(((JLabel) panel.byId("modelLabel")).getText()));

			// w.autohide="true" hides the buttons of an axis with a single page; without it they stay
			PageScrollingViewer autoPager = (PageScrollingViewer) panel.byId("autoPager");
			Component autoViewport = ((BorderLayout) autoPager.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			Component autoNext = ((BorderLayout) autoPager.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			PageScrollingViewer plainPager = (PageScrollingViewer) panel.byId("plainPager");
			Component plainNext = ((BorderLayout) plainPager.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			// Visibility is checked only after layout has sized the viewport.
			waitFor(() -> autoViewport.getHeight() == 100);
			assertTrue(!autoNext.isVisible());
			assertTrue(plainNext.isVisible());
		}
	}

	@Test
	public void containersTakeTypeScrollStylesContextMenuAndWait() throws Exception {
		try (PanelFixture panel = PanelFixture.open(getClass(), "attribute-tags.xml")) {
			waitFor(() -> find(panel, "tall") != null && find(panel, "waiting") != null);
			onEdt(() -> {
				assertInstanceOf(EtchedBorder.class, ((JComponent) panel.byId("etched")).getBorder());
				assertTrue(((JComponent) panel.byId("bottom")).isOpaque());

				// The scrolled panel sits in a JViewport inside a JScrollPane.
				JViewport viewport = (JViewport) panel.byId("scrolled").getParent();
				assertEquals(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, ((JScrollPane) viewport.getParent()).getHorizontalScrollBarPolicy());

				JComponent styled = (JComponent) panel.byId("styled");
				assertEquals(Color.GREEN, styled.getBackground());
				// Even and odd row styles are kept as text client properties.
				assertEquals("bg#111111;", styled.getClientProperty("evenStyle"));
				assertEquals("bg#222222;", styled.getClientProperty("oddStyle"));

				// wait="true" fills the container while it is built, not later
				IStyledElementContext<Component> root = panel.container.getContext();
				// Each built component keeps its XML element as a client property, and the root
				// factory builds it again from that element.
				Element waiting = (Element) ((JComponent) panel.byId("waiting")).getClientProperty("XMLElement");
				assertEquals(1, ((Container) root.getOglmlElementFactory().getStyledElement(waiting, root)[0]).getComponentCount());
				// A deep copy without wait leaves the original element untouched; the copy's
				// container is still empty when it is returned.
				Element later = (Element) waiting.cloneNode(true);
				later.removeAttribute("wait");
				assertEquals(0, ((Container) root.getOglmlElementFactory().getStyledElement(later, root)[0]).getComponentCount());

				Component menuLabel = panel.byId("menu");
				// A right-button press with the popup trigger flag set asks for the context menu.
				menuLabel.dispatchEvent(new MouseEvent(menuLabel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true,
						MouseEvent.BUTTON3));
				return null;
			});
			JPopupMenu menu = onEdt(() -> {
				// The popup may live in a window of its own, so every open window is searched.
				for (Window window : Window.getWindows()) {
					JPopupMenu found = showingPopupMenu(window);
					if (found != null)
						return found;
				}
				return null;
			});
			onEdt(() -> {
				// The menu holds an item, a separator and a submenu.
				assertEquals(3, menu.getComponentCount());
				assertInstanceOf(JPopupMenu.Separator.class, menu.getComponent(1));
				JMenu more = (JMenu) menu.getComponent(2);
				assertEquals("More", more.getText());
				assertEquals("Other", more.getItem(0).getText());
				JMenuItem rename = (JMenuItem) menu.getComponent(0);
				assertEquals("Rename", rename.getText());
				rename.doClick();
				// The menu is hidden after the click so that it does not stay open.
				menu.setVisible(false);
				return null;
			});
			// The Rename handler sets the label's text.
			waitFor(() -> "renamed".equals(((JLabel) panel.byId("menu")).getText()));
		}
	}
}
