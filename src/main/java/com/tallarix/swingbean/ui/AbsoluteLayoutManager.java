package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child by its {@link AbsoluteConstraints}: distances from the left, right, top and bottom edges
 * and an optional width and height. A side that is set anchors the child to that edge; when both opposite sides
 * are set the child stretches between them.
 * <p>
 * With {@link #lockProportions(int, int, boolean)} the constraints are read in a virtual coordinate space that is
 * scaled to the container's real size, either separately per axis or, when the aspect is preserved, with one
 * factor for both axes (the virtual space then grows along the axis with room to spare).
 * <p>
 * The manager belongs to one container, which it uses for the conversions between real and virtual coordinates
 * and for the stacking order.
 */
public class AbsoluteLayoutManager implements LayoutManager2 {
	/** Marks a constraint field that is not set. */
	private static final int UNSET = -100001;

	/**
	 * Position and size of one child. Every field starts out unset (-100001); a child with no size set gets
	 * its preferred size.
	 */
	public static class AbsoluteConstraints {
		public int left = UNSET;
		public int right = UNSET;
		public int top = UNSET;
		public int bottom = UNSET;
		public int width = UNSET;
		public int height = UNSET;
	}

	private final Container target;
	/** The constraints objects as given, so that callers can change them in place before the next layout. */
	private final Map<Component, AbsoluteConstraints> constraints = new HashMap<Component, AbsoluteConstraints>();
	private boolean locked;
	private int virtualWidth;
	private int virtualHeight;
	private boolean preserveAspect;

	/**
	 * @param target the container laid out by this manager
	 */
	public AbsoluteLayoutManager(Container target) {
		this.target = target;
	}

	/**
	 * Switches on the virtual coordinate space.
	 *
	 * @param virtualWidth width of the virtual space that is mapped onto the container's width
	 * @param virtualHeight height of the virtual space that is mapped onto the container's height
	 * @param preserveAspect true to scale both axes by the same (smaller) factor
	 */
	public void lockProportions(int virtualWidth, int virtualHeight, boolean preserveAspect) {
		this.virtualWidth = virtualWidth;
		this.virtualHeight = virtualHeight;
		this.preserveAspect = preserveAspect;
		// A zero or negative virtual width or height switches the virtual space off, whatever
		// preserveAspect says.
		this.locked = virtualWidth > 0 && virtualHeight > 0;
		// Makes the next validation lay the children out again with the new scale.
		target.invalidate();
	}

	/**
	 * @return the constraints the component was added with (the same object), or null if it has none
	 */
	public AbsoluteConstraints getConstraints(Component c) {
		return constraints.get(c);
	}

	/**
	 * @return the size of the container's inner area in virtual units
	 */
	public Dimension getVirtualContainerSize() {
		Insets insets = target.getInsets();
		Dimension inner = new Dimension(target.getWidth() - insets.left - insets.right,
				target.getHeight() - insets.top - insets.bottom);
		if (!locked) {
			return inner;
		}
		if (!preserveAspect) {
			return new Dimension(virtualWidth, virtualHeight);
		}
		// With the aspect preserved both axes share the smaller factor. For a 100x100 virtual
		// space and a 400x200 inner area the factor is 2, so the result is 200x100: the wider axis
		// gets more virtual room.
		double scale = getScaleX();
		return new Dimension((int)Math.round(inner.width / scale), (int)Math.round(inner.height / scale));
	}

	/**
	 * Converts a rectangle in the container's coordinates into virtual coordinates.
	 */
	public Rectangle realToVirtualBounds(Rectangle r) {
		Point p = realToVirtualLocation(r.getLocation());
		Dimension d = realToVirtualSize(r.getSize());
		return new Rectangle(p, d);
	}

	/**
	 * Converts a point in the container's coordinates into virtual coordinates (the inner area starts at 0,0).
	 */
	public Point realToVirtualLocation(Point p) {
		Insets insets = target.getInsets();
		// Insets are subtracted first, because virtual 0,0 is the top left corner of the inner
		// area.
		return new Point((int)Math.round((p.x - insets.left) / getScaleX()),
				(int)Math.round((p.y - insets.top) / getScaleY()));
	}

	/**
	 * Converts a size in real pixels into virtual units.
	 */
	public Dimension realToVirtualSize(Dimension d) {
		return new Dimension((int)Math.round(d.width / getScaleX()), (int)Math.round(d.height / getScaleY()));
	}

	/**
	 * Moves a child of the container to the front of the stacking order.
	 */
	public void toTop(Component c) {
		// Index 0 is painted last, so it shows on top of its siblings.
		target.setComponentZOrder(c, 0);
	}

	/**
	 * Moves a child of the container to the back of the stacking order.
	 */
	public void toBottom(Component c) {
		// c must already be a child of the target container.
		target.setComponentZOrder(c, target.getComponentCount() - 1);
	}

	/**
	 * Real pixels per virtual unit along x; 1 without a virtual space, or before the container has a size.
	 */
	private double getScaleX() {
		if (!locked) {
			return 1d;
		}
		Insets insets = target.getInsets();
		double sx = (target.getWidth() - insets.left - insets.right) / (double)virtualWidth;
		if (preserveAspect) {
			double sy = (target.getHeight() - insets.top - insets.bottom) / (double)virtualHeight;
			sx = Math.min(sx, sy);
		}
		// Before the container has a size, or when the insets take all of it, the factor would be
		// 0 or negative. A factor of 1 keeps the conversions finite.
		return sx > 0 ? sx : 1d;
	}

	private double getScaleY() {
		if (!locked) {
			return 1d;
		}
		if (preserveAspect) {
			return getScaleX();
		}
		Insets insets = target.getInsets();
		double sy = (target.getHeight() - insets.top - insets.bottom) / (double)virtualHeight;
		return sy > 0 ? sy : 1d;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraint) {
		// Any other constraint, null included, leaves the component without constraints, so it
		// keeps its position.
		if (constraint instanceof AbsoluteConstraints) {
			constraints.put(comp, (AbsoluteConstraints)constraint);
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// named constraints carry no position; the component keeps the bounds it has
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		Dimension virtual = getVirtualContainerSize();
		double sx = getScaleX();
		double sy = getScaleY();
		for (Component c : parent.getComponents()) {
			AbsoluteConstraints con = constraints.get(c);
			// The preferred size is in real pixels. It is turned into virtual units so that the
			// scaling below brings it back to pixels.
			Dimension pref = c.getPreferredSize();
			if (con == null) {
				// without constraints the component stays where it was put, at its preferred size
				c.setSize(pref);
				continue;
			}
			Dimension vPref = realToVirtualSize(pref);
			int[] h = place(con.left, con.right, con.width, vPref.width, virtual.width);
			int[] v = place(con.top, con.bottom, con.height, vPref.height, virtual.height);
			// Both edges are rounded separately rather than the length, so children that share an
			// edge in virtual units still meet exactly. For start 10, length 10 and factor 1.5
			// this gives 15 and 30.
			int x1 = (int)Math.round(h[0] * sx);
			int x2 = (int)Math.round((h[0] + h[1]) * sx);
			int y1 = (int)Math.round(v[0] * sy);
			int y2 = (int)Math.round((v[0] + v[1]) * sy);
			// Insets are added after scaling because they are real pixels. A negative length, when
			// both opposite sides together exceed the room, becomes 0.
			c.setBounds(insets.left + x1, insets.top + y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
		}
	}

	/**
	 * Works out the start and length along one axis, in virtual units.
	 *
	 * @return { start, length }
	 */
	private static int[] place(int near, int far, int size, int preferred, int available) {
		int length = size != UNSET ? size : preferred;
		if (near != UNSET && far != UNSET) {
			// With both sides set the stretch wins and any set width or height is ignored.
			return new int[] { near, available - near - far };
		}
		if (near != UNSET) {
			return new int[] { near, length };
		}
		if (far != UNSET) {
			// Anchored to the far edge: with 200 available, far 10 and length 50 the start is 140.
			return new int[] { available - far - length, length };
		}
		// With neither side set the child starts at the near edge.
		return new int[] { 0, length };
	}

	/**
	 * The virtual size when one is set, otherwise the space the children need at their set or preferred sizes.
	 */
	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		if (locked) {
			// With a virtual space the container prefers exactly that size at a scale of 1,
			// whatever its children are.
			return new Dimension(virtualWidth + insets.left + insets.right, virtualHeight + insets.top + insets.bottom);
		}
		int width = 0;
		int height = 0;
		for (Component c : parent.getComponents()) {
			AbsoluteConstraints con = constraints.get(c);
			Dimension pref = c.getPreferredSize();
			if (con == null) {
				// Children without constraints count at their current location plus their
				// preferred size.
				width = Math.max(width, c.getX() - insets.left + pref.width);
				height = Math.max(height, c.getY() - insets.top + pref.height);
			} else {
				width = Math.max(width, extent(con.left, con.right, con.width, pref.width));
				height = Math.max(height, extent(con.top, con.bottom, con.height, pref.height));
			}
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	private static int extent(int near, int far, int size, int preferred) {
		int length = size != UNSET ? size : preferred;
		// The set or preferred length counts even when both sides are set, so a stretched child
		// still asks for near plus length plus far.
		return (near != UNSET ? near : 0) + length + (far != UNSET ? far : 0);
	}

	/**
	 * A virtual space scales down to any size; otherwise the preferred size is needed.
	 */
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		if (locked) {
			Insets insets = parent.getInsets();
			// Only the insets, since the virtual space shrinks to fit any size.
			return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
		}
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return Component.CENTER_ALIGNMENT;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return Component.CENTER_ALIGNMENT;
	}

	@Override
	public void invalidateLayout(Container target) {
		// nothing is cached between layouts
	}
}
