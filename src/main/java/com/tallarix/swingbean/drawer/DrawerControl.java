package com.tallarix.swingbean.drawer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A content area with drawers around it. Each drawer has a tab on its side of the control (north, south, east
 * or west); clicking the tab, or {@link #revealTab(TabPanel)}, slides the drawer out over the content area from
 * that side, and clicking it again, or {@link #hideTab(TabPanel)}, slides it back. Only one drawer per side is
 * open at a time. A drawer whose tab is hidden can only be opened from code.
 */
public class DrawerControl extends JPanel {
	private static final long serialVersionUID = 6410307446385817402L;

	/** Client property under which a drawer's content refers to its control. */
	public static final String DRAWER_CONTROL = "DrawerControl";

	/** Time between two animation steps, in milliseconds. */
	private static final int ANIMATION_TICK = 15;
	/** Time a drawer takes to open or close, in milliseconds. */
	private static final int ANIMATION_TIME = 200;

	private final Timer animation;

	public DrawerControl() {
		setLayout(new DrawerLayout());
		animation = new Timer(ANIMATION_TICK, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				animate();
			}
		});
	}

	/**
	 * Adds a component to the content area.
	 */
	public void addContent(Component comp) {
		add(comp);
	}

	/**
	 * Adds a drawer.
	 *
	 * @param content the drawer's content
	 * @param direction the side the drawer opens from: "north", "south", "east" or "west"
	 * @param name the tab's text
	 * @param icon the tab's icon, may be null
	 * @param width the drawer's width, or 0 or less for the content's preferred width (drawers opening from
	 *            the north or south are as wide as the content area)
	 * @param height the drawer's height, or 0 or less for the content's preferred height (drawers opening from
	 *            the east or west are as high as the content area)
	 * @param tabHidden true to show no tab for the drawer
	 * @return the drawer's tab, a {@link TabPanel}
	 */
	public Component addTab(Component content, String direction, String name, Icon icon, int width, int height,
			boolean tabHidden) {
		final TabPanel tab = new TabPanel(content, direction, name, icon, width, height);
		// A hidden tab is still added: it gives no strip, but its drawer is still laid out and can
		// be opened from code.
		tab.setVisible(!tabHidden);
		tab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The tab's selected state decides whether this action opens or closes the drawer.
				if (tab.isSelected()) {
					revealTab(tab);
				} else {
					hideTab(tab);
				}
			}
		});
		// drawers are added first so that they lie on top of the content
		add(tab.holder, 0);
		add(tab);
		return tab;
	}

	/**
	 * Opens the tab's drawer and closes any other open drawer on the same side. A null tab is ignored.
	 */
	public void revealTab(TabPanel tab) {
		if (tab == null) {
			return;
		}
		for (TabPanel other : getTabs()) {
			// Drawers on other sides are left open.
			if (other != tab && other.direction.equals(tab.direction)) {
				// This only changes the state; the timer slides the drawer closed.
				other.setSelected(false);
			}
		}
		tab.setSelected(true);
		// One timer moves every drawer, so this drawer opens while the other one closes.
		animation.start();
	}

	/**
	 * Closes the tab's drawer. A null tab is ignored.
	 */
	public void hideTab(TabPanel tab) {
		if (tab == null) {
			return;
		}
		tab.setSelected(false);
		animation.start();
	}

	/**
	 * Moves every drawer one step towards its tab's state and stops once all are there.
	 */
	private void animate() {
		// The step is linear and counted in ticks, not clock time: 15 / 200 = 0.075 per tick, so a
		// full open takes 14 ticks.
		float step = (float)ANIMATION_TICK / ANIMATION_TIME;
		boolean moving = false;
		for (TabPanel tab : getTabs()) {
			float target = tab.isSelected() ? 1f : 0f;
			if (tab.openFraction < target) {
				// The step is clamped so the fraction lands exactly on 0 or 1. The comparison
				// below then stops the timer.
				tab.openFraction = Math.min(target, tab.openFraction + step);
			} else if (tab.openFraction > target) {
				tab.openFraction = Math.max(target, tab.openFraction - step);
			}
			moving |= tab.openFraction != target;
		}
		if (!moving) {
			animation.stop();
		}
		// Invalidating first makes validate run the layout again with the new fractions.
		invalidate();
		validate();
		repaint();
	}

	private List<TabPanel> getTabs() {
		List<TabPanel> tabs = new ArrayList<TabPanel>();
		for (Component c : getComponents()) {
			if (c instanceof TabPanel) {
				tabs.add((TabPanel)c);
			}
		}
		return tabs;
	}

	/**
	 * Drawers overlap the content area.
	 */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		// Returning false tells Swing that children overlap, so drawers over the content are
		// repainted correctly.
		return false;
	}

	/**
	 * Puts the visible tabs in strips along the sides, fills the area between the strips with the content
	 * components and slides each drawer out of its side into that area as far as it is open.
	 */
	private class DrawerLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
			// the role of each child is known from the control itself
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			// nothing is kept per child
		}

		/**
		 * @return the thickness of the tab strips as insets
		 */
		private Insets getStrips() {
			Insets strips = new Insets(0, 0, 0, 0);
			for (TabPanel tab : getTabs()) {
				// Hidden tabs add no thickness to their strip.
				if (!tab.isVisible()) {
					continue;
				}
				Dimension pref = tab.getPreferredSize();
				if ("east".equals(tab.direction)) {
					strips.right = Math.max(strips.right, pref.width);
				} else if ("west".equals(tab.direction)) {
					strips.left = Math.max(strips.left, pref.width);
				} else if ("south".equals(tab.direction)) {
					strips.bottom = Math.max(strips.bottom, pref.height);
				} else {
					strips.top = Math.max(strips.top, pref.height);
				}
			}
			return strips;
		}

		private List<Component> getContents() {
			List<Component> contents = new ArrayList<Component>();
			List<TabPanel> tabs = getTabs();
			for (Component c : getComponents()) {
				// Every child that is neither a tab nor a drawer holder counts as content.
				boolean drawer = c instanceof TabPanel;
				for (TabPanel tab : tabs) {
					drawer |= tab.holder == c;
				}
				if (!drawer) {
					contents.add(c);
				}
			}
			return contents;
		}

		private Dimension layoutSize(Container parent, boolean preferred) {
			Dimension size = new Dimension();
			for (Component c : getContents()) {
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				size.width = Math.max(size.width, d.width);
				size.height = Math.max(size.height, d.height);
			}
			Insets strips = getStrips();
			Insets insets = parent.getInsets();
			// Drawers lie over the content area, so they add nothing to the size; only content,
			// strips and insets do.
			size.width += strips.left + strips.right + insets.left + insets.right;
			size.height += strips.top + strips.bottom + insets.top + insets.bottom;
			return size;
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return layoutSize(parent, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return layoutSize(parent, false);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			Insets strips = getStrips();
			// If the control is smaller than its strips and insets, the content area shrinks to 0
			// rather than going negative.
			Rectangle area = new Rectangle(insets.left + strips.left, insets.top + strips.top,
					Math.max(0, parent.getWidth() - insets.left - insets.right - strips.left - strips.right),
					Math.max(0, parent.getHeight() - insets.top - insets.bottom - strips.top - strips.bottom));

			// tabs run along their strip, starting at the content area's corner
			int north = area.x;
			int south = area.x;
			int east = area.y;
			int west = area.y;
			for (TabPanel tab : getTabs()) {
				// Drawers are laid out even when their tab is hidden, so drawers opened from code
				// still slide.
				layoutDrawer(tab, area);
				if (!tab.isVisible()) {
					continue;
				}
				Dimension pref = tab.getPreferredSize();
				if ("east".equals(tab.direction)) {
					// East and west tabs stack downwards from the top of the content area, each as
					// wide as its strip.
					tab.setBounds(area.x + area.width, east, strips.right, pref.height);
					east += pref.height;
				} else if ("west".equals(tab.direction)) {
					tab.setBounds(insets.left, west, strips.left, pref.height);
					west += pref.height;
				} else if ("south".equals(tab.direction)) {
					tab.setBounds(south, area.y + area.height, pref.width, strips.bottom);
					south += pref.width;
				} else {
					tab.setBounds(north, insets.top, pref.width, strips.top);
					north += pref.width;
				}
			}
			for (Component c : getContents()) {
				// All content components get the same bounds and overlap each other.
				c.setBounds(area);
			}
		}

		/**
		 * Places the drawer's holder over the part of the content area the drawer covers, and the content in
		 * the holder so that its inner edge shows first.
		 */
		private void layoutDrawer(TabPanel tab, Rectangle area) {
			Dimension pref = tab.content.getPreferredSize();
			int width = area.width;
			int height = area.height;
			if (tab.isSideways()) {
				// When isSideways is true, only the width comes from the drawer setting, capped by
				// the area; otherwise only the height does.
				width = Math.min(area.width, tab.drawerWidth > 0 ? tab.drawerWidth : pref.width);
			} else {
				height = Math.min(area.height, tab.drawerHeight > 0 ? tab.drawerHeight : pref.height);
			}
			// A 300-pixel drawer that is half open shows 150 pixels.
			int shownWidth = Math.round(width * tab.openFraction);
			int shownHeight = Math.round(height * tab.openFraction);
			if ("east".equals(tab.direction)) {
				// The holder grows leftwards from the right edge. The content is pinned to the
				// holder's left edge, so its inner edge shows first.
				tab.holder.setBounds(area.x + area.width - shownWidth, area.y, shownWidth, height);
				tab.content.setBounds(0, 0, width, height);
			} else if ("west".equals(tab.direction)) {
				tab.holder.setBounds(area.x, area.y, shownWidth, height);
				// The content moves left by what is not yet shown: width 300 with 100 shown puts
				// it at x = -200, so its right edge shows first.
				tab.content.setBounds(shownWidth - width, 0, width, height);
			} else if ("south".equals(tab.direction)) {
				tab.holder.setBounds(area.x, area.y + area.height - shownHeight, width, shownHeight);
				tab.content.setBounds(0, 0, width, height);
			} else {
				tab.holder.setBounds(area.x, area.y, width, shownHeight);
				// As for west: the content sits above the holder by its hidden height, so its
				// bottom edge shows first.
				tab.content.setBounds(0, shownHeight - height, width, height);
			}
		}
	}
}
