package com.tallarix.swingbean.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A border layout in which one child, the locked component, grows with the container while keeping the aspect
 * ratio of its preferred size. A locked north or south child takes the height that matches the full width, a
 * locked east or west child the width that matches the height between north and south, each limited to the room
 * left; a locked center child is fitted into the center area and centered in it. The other children are laid out
 * as in a plain border layout.
 */
public class BorderLayoutAspectLock extends BorderLayout {
	private static final long serialVersionUID = -3270233402779549876L;

	private Component lockedComponent;

	/**
	 * @param constraint one of the border layout constraints, e.g. {@link BorderLayout#NORTH}
	 * @return the child added with that constraint, or null
	 */
	public Component getChild(String constraint) {
		return getLayoutComponent(constraint);
	}

	/**
	 * @param c the child that keeps its aspect ratio, or null for a plain border layout
	 */
	public void setLockedComponent(Component c) {
		lockedComponent = c;
	}

	@Override
	public void layoutContainer(Container target) {
		// Holds the tree lock as BorderLayout does, so the children cannot change during the
		// layout.
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int top = insets.top;
			int bottom = target.getHeight() - insets.bottom;
			int left = insets.left;
			int right = target.getWidth() - insets.right;
			int hgap = getHgap();
			int vgap = getVgap();

			// North and south go first and take the full width; east and west then get only the
			// height left between them.
			Component c = getLayoutComponent(target, NORTH);
			if (c != null) {
				int h = c.getPreferredSize().height;
				if (c == lockedComponent) {
					// The aspect height is capped at the height still free, so a wide locked child
					// cannot reach past the container.
					h = Math.min(lockedLength(c, right - left, false), bottom - top);
				}
				c.setBounds(left, top, right - left, h);
				// When the children are too large, top can pass bottom; the center clamps the
				// negative room to 0.
				top += h + vgap;
			}
			c = getLayoutComponent(target, SOUTH);
			if (c != null) {
				int h = c.getPreferredSize().height;
				if (c == lockedComponent) {
					h = Math.min(lockedLength(c, right - left, false), bottom - top);
				}
				c.setBounds(left, bottom - h, right - left, h);
				bottom -= h + vgap;
			}
			c = getLayoutComponent(target, EAST);
			if (c != null) {
				int w = c.getPreferredSize().width;
				if (c == lockedComponent) {
					w = Math.min(lockedLength(c, bottom - top, true), right - left);
				}
				c.setBounds(right - w, top, w, bottom - top);
				right -= w + hgap;
			}
			c = getLayoutComponent(target, WEST);
			if (c != null) {
				int w = c.getPreferredSize().width;
				if (c == lockedComponent) {
					w = Math.min(lockedLength(c, bottom - top, true), right - left);
				}
				c.setBounds(left, top, w, bottom - top);
				left += w + hgap;
			}
			c = getLayoutComponent(target, CENTER);
			if (c != null) {
				// Clamped because the edge children may have used more than the container holds.
				int w = Math.max(0, right - left);
				int h = Math.max(0, bottom - top);
				if (c == lockedComponent) {
					// The width is fitted from the height first, then the height from that width,
					// so both fit. A 4x3 child in 200x100 gets 133x100 and starts 33 pixels from
					// the left.
					int fitW = Math.min(w, lockedLength(c, h, true));
					int fitH = Math.min(h, lockedLength(c, fitW, false));
					c.setBounds(left + (w - fitW) / 2, top + (h - fitH) / 2, fitW, fitH);
				} else {
					c.setBounds(left, top, w, h);
				}
			}
		}
	}

	/**
	 * The length of one side of c that keeps its preferred aspect ratio when the other side is given.
	 *
	 * @param other the length of the other side
	 * @param width true to work out the width from a height, false for the height from a width
	 */
	private static int lockedLength(Component c, int other, boolean width) {
		Dimension pref = c.getPreferredSize();
		if (pref.width <= 0 || pref.height <= 0) {
			// Without a usable ratio the preferred length is used unscaled.
			return width ? pref.width : pref.height;
		}
		double ratio = width ? (double)pref.width / pref.height : (double)pref.height / pref.width;
		// A negative length on the other side counts as 0.
		return (int)Math.round(Math.max(0, other) * ratio);
	}
}
